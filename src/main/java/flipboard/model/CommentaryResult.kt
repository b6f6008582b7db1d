package flipboard.model

import flipboard.json.JsonSerializable

/**
 * Comments, likes and shares of items, one [Item] per item id.
 */
class CommentaryResult : JsonSerializable() {
    /**
     * Stays false when the response has no success key.
     */
    var success = false
    /**
     * profileMetrics scans these in list order and takes the first item that has metrics.
     */
    var items: List<Item> = emptyList()

    /** The counts of a section cover's magazine or profile (its stories, followers), from the first item that has them. */
    val profileMetrics: List<Metric>?
        get() = items.firstOrNull { it.profileMetrics != null }?.profileMetrics

    /**
     * ttl here is in seconds, while FeedItem.setActivity takes an expiry in ms. E.g. ttl 300 read
     * at 1,000,000 ms gives 1,300,000.
     */
    class Item : JsonSerializable() {
        var id = ""
        /** The item the commentary is of, when the server sends it along (global commentary). */
        @JvmField
        var item: FeedItem? = null
        var commentary: List<Commentary> = emptyList()
        @JvmField
        var commentCount = 0
        @JvmField
        var likeCount = 0
        @JvmField
        var shareCount = 0
        /** For a user's magazines: their subscribers, and how many of them follow the author. */
        var subscribersCount = 0
        var authorFollowerCount = 0
        /** A section cover's counts of its magazine or profile. */
        var profileMetrics: List<Metric>? = null
        /** Seconds for which the counts stay current. */
        var ttl = 0L
    }
}
