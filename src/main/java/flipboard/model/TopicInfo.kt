package flipboard.model

import flipboard.json.JsonSerializable

open class TopicInfo(val remoteid: String) : JsonSerializable() {
    var title: String = ""
    /** Whether the user picked the topic. */
    var isSelected = false
}
