package flipboard.model

import flipboard.json.JsonSerializable

open class TopicInfo(val remoteid: String) : JsonSerializable() {
    var title: String = ""
    /** Whether the user picked the topic. */
    var isSelected = false
    var service: String? = null
    /** A topic (a board can be made on it), not some other kind of section. */
    var topic = false

    /**
     * Same value as the topic property; false until set.
     */
    fun isTopic(): Boolean = topic
}
