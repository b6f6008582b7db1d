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

    /** The item that carries the content: what a native ad refers to, else the item itself. */
    @JvmStatic
    fun unwrapItem(item: FeedItem?): FeedItem? = item?.primaryItem

    @JvmStatic
    fun isDisplayable(item: FeedItem) = item.type?.toLowerCase() in knownItemTypes

    /** Going to the background reports the cache hits counted since the last time, and starts counting anew. */
    @JvmStatic
    fun onAppBackgrounded() {
        // Pairs each kind with its counters. The kind is reported as "cache_<kind>", so "image"
        // becomes "cache_image".
        val counts = listOf("image" to (imageCacheHits to imageCacheBytes), "flipmag" to (flipmagCacheHits to flipmagCacheBytes),
                "rss" to (rssCacheHits to rssCacheBytes), "other" to (otherCacheHits to otherCacheBytes))
        for ((type, count) in counts) {
            // getAndSet(0) reads and resets in one step, so a hit counted while reporting goes
            // into the next report rather than being lost.
            val hits = count.first.getAndSet(0)
            val bytes = count.second.getAndSet(0)
            // A kind with no hits sends no event. tap_count carries the number of responses and
            // number_items their bytes.
            if (hits > 0) {
                flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.network_usage, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                        .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "cache_$type")
                        .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.tap_count, hits)
                        .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items, bytes)
                        .submit()
            }
        }
    }
}
