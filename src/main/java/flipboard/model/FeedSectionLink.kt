package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A link from an item to a section.
 */
class FeedSectionLink(val remoteid: String) : JsonSerializable() {
    /** The user name of the person the link names, when it names one. */
    @JvmField
    var username: String? = null
}
