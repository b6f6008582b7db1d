/*
 * Merges commentary responses into FeedItems that are looked up by id in map. On failure it
 * reschedules fetchCommentary for list and passes this same instance, so failureCount accumulates
 * across attempts.
 */
package flipboard.service

import flipboard.io.NetworkManager
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.Format
import flipboard.toolbox.JavaUtil
import flipboard.util.Log

/**
 * Completion handler for a commentary request.  The commentary of each returned item is merged
 * into the cached [FeedItem], keeping cached twitter commentary that the response doesn't repeat.
 * A failed request is retried up to twice while requests can be made.
 */
class FetchCommentaryObserver(
        private val map: HashMap<String, FeedItem>,
        private val list: ArrayList<FeedItem>) : Flap.CommentaryObserver {

    /**
     * Counts onError calls across retries of this instance, and is never reset on success.
     */
    private var failureCount = 0
    private val observer: Flap.CommentaryObserver? = null

    override fun onResult(result: CommentaryResult) {
        if (result.items != null) {
            for (commentaryInfo in result.items) {
                val item = map[commentaryInfo.id]
                if (item != null) {
                    // Merging happens only when both the cached list and the new list exist.
                    // Otherwise commentaryInfo is passed through unchanged and replaces the cached
                    // commentary.
                    if (item.commentary.commentary != null && commentaryInfo != null && commentaryInfo.commentary != null) {
                        val oldCommentary = item.commentary.commentary
                        val newCommentary = commentaryInfo.commentary
                        val combinedCommentary = ArrayList<Commentary>()
                        // New entries come first. Then each old twitter entry is added if its text
                        // matches none of the new texts, and old entries from other services are
                        // dropped. Example: old twitter texts "a" and "b" with a new list holding
                        // "a" give the new list plus "b", and commentCount rises by 1.
                        combinedCommentary.addAll(newCommentary)
                        for (old in oldCommentary) {
                            if ("twitter" == old.service) {
                                var repeated = false
                                for (newComment in newCommentary) {
                                    // Null or empty texts never count as repeats, so an old
                                    // twitter entry with no text is always kept.
                                    if (!JavaUtil.isNullOrEmpty(old.text) && !JavaUtil.isNullOrEmpty(newComment.text) && old.text == newComment.text) {
                                        repeated = true
                                        break
                                    }
                                }
                                if (!repeated) {
                                    combinedCommentary.add(old)
                                    commentaryInfo.commentCount = commentaryInfo.commentCount + 1
                                }
                            }
                        }
                        commentaryInfo.commentary = combinedCommentary
                    }
                    item.setNewCommentary(commentaryInfo)
                } else {
                    FlipboardManager.log.warn("Null item for %s", commentaryInfo.id)
                }
            }
        }
        if (observer != null) {
            observer.onResult(result)
        }
    }

    override fun onError(msg: String) {
        Log.mainLog.warn("Failed to get commentary: %s", msg)
        failureCount++
        if (failureCount <= 2 && NetworkManager.canMakeRequests) {
            Log.mainLog.info("    retrying...")
            // Each retry waits 2000 ms. The third and later failures are not retried, so there are
            // at most three attempts, and any retry also requires NetworkManager.canMakeRequests.
            FlipboardManager.instance.postRunnableOnIoDelayed(2000, object : Runnable {
                override fun run() {
                    // The user is read when the retry runs, not when the failure happened.
                    FlipboardManager.instance.fetchCommentary(FlipboardManager.instance.user, list, this@FetchCommentaryObserver)
                }
            })
        }
        if (observer != null) {
            observer.onError(Format.format("%s;retrying:%s", msg, failureCount <= 2))
        }
    }
}
