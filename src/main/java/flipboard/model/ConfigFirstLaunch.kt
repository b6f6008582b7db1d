package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The server's first-launch config (firstLaunch.json): the sections a new user starts with, and
 * the topics the phone's topic picker offers.
 */
class ConfigFirstLaunch : JsonSerializable() {
    /**
     * Field names are the file's keys, capitals included; renaming a field stops it being read.
     */
    @JvmField
    var DefaultSections: List<FirstRunSection> = emptyList()
    /**
     * Null, not empty, when the file has no topic picker list.
     */
    @JvmField
    var TopicPickerDefaultSections: List<FirstRunSection>? = null
}
