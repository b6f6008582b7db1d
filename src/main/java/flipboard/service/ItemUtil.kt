package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * What the app knows about items.
 */
object ItemUtil {
    /** The item types a section page can show, in lower case. */
    val knownItemTypes = setOf("post", "image", "video", "album", "audio", "status", "section", "sectioncover",
            "group", "storyboard", "nativead")

    // What web views were served from the caches instead of the network, by kind: the number of
    // responses and their bytes.
    @JvmField val imageCacheHits = AtomicInteger()
    @JvmField val imageCacheBytes = AtomicLong()
    @JvmField val flipmagCacheHits = AtomicInteger()
    @JvmField val flipmagCacheBytes = AtomicLong()
    @JvmField val rssCacheHits = AtomicInteger()
    @JvmField val rssCacheBytes = AtomicLong()
    @JvmField val otherCacheHits = AtomicInteger()
    @JvmField val otherCacheBytes = AtomicLong()

    @JvmStatic
    fun isDisplayable(item: FeedItem) = item.type?.toLowerCase() in knownItemTypes
}
