package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A first-launch section given only to some devices (config.json's ConditionalFirstLaunchSections),
 * put at [index] in the new user's sections.
 */
class ConditionalSection : JsonSerializable() {
    /**
     * A class need not extend JsonSerializable for Gson to read it; Conditions is read by its
     * field names too.
     */
    @JvmField
    var conditions: Conditions? = null
    @JvmField
    var index = 0
    @JvmField
    var section: FirstRunSection? = null

    class Conditions {
        @JvmField
        var devices: Collection<String>? = null
        @JvmField
        var brands: Collection<String>? = null
        @JvmField
        var locales: Collection<String>? = null
        @JvmField
        var manufacturers: Collection<String>? = null
    }
}
