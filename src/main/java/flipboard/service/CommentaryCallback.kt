/*
 * Copies each fetched commentary entry onto the feed item with the same id and sets its expiry
 * time. The optional observer hears every result or error before this processing.
 */
package flipboard.service

import android.text.format.DateUtils
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import java.util.HashMap

/**
 * Applies fetched commentary to the feed items it was requested for. The items are looked up by id in [map].
 */
class CommentaryCallback internal constructor(private val map: HashMap<String, FeedItem>, private val time: Long,
                                               // Optional observer, told first.
                                               private val observer: Flap.CommentaryObserver? = null) : Flap.CommentaryObserver {

    override fun onResult(result: CommentaryResult) {
        observer?.onResult(result)

        if (result != null && result.items != null) {
            val log = FlipboardManager.log
            log.debug("result %s", result.items)
            for (article in result.items!!) {
                val feedItem = map[article.id]
                if (feedItem != null) {
                    // Expiry is the ttl in seconds, converted to ms, plus the request time: ttl 60
                    // with time T gives T + 60,000.
                    feedItem.setActivity(article, article.ttl * DateUtils.SECOND_IN_MILLIS + time)
                } else {
                    // Ids absent from the map are logged and skipped.
                    log.warn("Null item for %s", article.id)
                }
            }
        } else {
            FlipboardManager.log.debug("invalid result")
        }
    }

    /**
     * Errors are forwarded first, then logged; no items are touched.
     */
    override fun onError(msg: String) {
        if (observer != null) {
            observer.onError(msg)
        }
        FlipboardManager.log.error("Failed to get commentary: %s", msg)
    }
}
