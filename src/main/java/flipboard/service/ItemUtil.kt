package flipboard.service

import flipboard.model.FeedItem

/**
 * What the app knows about items.
 */
object ItemUtil {
    /** The item types a section page can show, in lower case. */
    val knownItemTypes = setOf("post", "image", "video", "album", "audio", "status", "section", "sectioncover",
            "group", "storyboard", "nativead")

    @JvmStatic
    fun isDisplayable(item: FeedItem) = item.type?.toLowerCase() in knownItemTypes
}
