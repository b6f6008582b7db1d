package flipboard.service

import flipboard.model.FeedItem

object ItemUtil {
    /** The item types the app can show. */
    @JvmField
    val knownItemTypes = setOf("post", "image", "video", "album", "audio", "status", "section", "storyboard")

    @JvmStatic
    fun isDisplayable(item: FeedItem): Boolean = item.type in knownItemTypes
}
