package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A section as listed in the user's table of contents or a board list.
 */
class TocSection : JsonSerializable() {
    var remoteid = ""
    var title: String? = null
    var service: String? = null
    var boardId: String? = null
    /** The user who owns the section (a magazine or profile). */
    var userid: String? = null
    @JvmField
    var _private = false
    var rootTopic: TopicInfo? = null
    var feedType: String? = null
    /** The board's version, which a change to the board names. */
    var version = 0
    var imageURL: String? = null

    fun getImageUrl(): String? = imageURL
}
