package flipboard.model

import flipboard.json.JsonSerializable

/**
 * One comment, like or share of an item; [type] tells which.
 */
class Commentary : JsonSerializable() {
    /**
     * Every field is null until read, and dateCreated stays 0 when the JSON has none.
     */
    var id: String? = null
    var type: String? = null
    var text: String? = null
    var authorDisplayName: String? = null
    var authorUsername: String? = null
    var authorImage: Image? = null
    var service: String? = null
    /** Seconds since 1970. */
    var dateCreated = 0L
}
