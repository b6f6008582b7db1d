package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A link from an item to a section.
 */
class FeedSectionLink(val remoteid: String = "") : JsonSerializable() {
    /** A link to [section], of [feedType]. */
    constructor(section: flipboard.service.Section, feedType: String?) : this(section.sectionId) {
        // Title and image are read from the section once, here; a later change to the section's
        // title or image does not reach the link.
        title = section.displayTitle
        image = section.imageUrl
        this.feedType = feedType
    }

    /**
     * Stays null unless set; the section constructor stores the feedType it is given, null
     * included.
     */
    var feedType: String? = null
    /** The web address of the section. */
    var sourceURL: String? = null
    var title: String? = null
    var description: String? = null
    /** The url of the section's (or user's) image. */
    var image: String? = null
    var subhead: String? = null
    var verifiedType: String? = null
    /** The user name of the person the link names, when it names one. */
    @JvmField
    var username: String? = null
}
