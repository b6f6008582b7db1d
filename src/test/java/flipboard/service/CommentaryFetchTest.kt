/*
 * Checks fetchActivityForItems, which asks the local server for the activity of each item and
 * merges the answer into the item's CommentaryResult, telling CommentaryChangedObserver listeners
 * of the change. The expected texts and counts are what the server returns for these items. Cached
 * commentary is not simply replaced: the merge decides per entry what survives.
 */
package flipboard.service

import android.os.Looper
import flipboard.io.NetworkManager
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import flipboard.util.AccountHelperTest.Companion.await

/** The like, comment and share counts of cached items, fetched from the server stand-in and merged in. */
@RunWith(RobolectricTestRunner::class)
class CommentaryFetchTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private fun comment(service: String, text: String) = Commentary().apply { type = "comment"; this.service = service; this.text = text }

    @Test
    fun countsAreMergedIntoTheCachedItemsKeepingCachedTweetsTheServerLacks() {
        val tech = FeedItem("post").apply {
            id = "tech-1"; itemActivityId = "act-tech-1"
            commentary = CommentaryResult.Item().apply {
                // Two cached tweets and one flipboard comment; after the merge the tweet the
                // server lacks stays, the shared tweet appears once and the flipboard comment is
                // gone.
                commentary = listOf(comment("twitter", "A tweet only the device has"), comment("twitter", "Still waiting for a better keyboard."),
                        comment("flipboard", "An old comment the server dropped"))
            }
        }
        val sci = FeedItem("post").apply { id = "sci-2"; itemActivityId = "act-sci-2" }
        val heard = ArrayList<FeedItem>()
        tech.addObserver(object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                heard.add(item)
            }
        })
        val before = System.currentTimeMillis()

        // The third item has no id or activity id; the checks only cover the other two.
        FlipboardManager.instance.fetchActivityForItems(listOf(tech, sci, FeedItem("post")))
        await { tech.activityExpires > 0 && sci.activityExpires > 0 && heard.isNotEmpty() }

        // Server comments come first, then the kept tweet.
        assertEquals(listOf("Finally, a charger I can leave at home.", "Still waiting for a better keyboard.", "A tweet only the device has"),
                tech.commentary.commentary.map { it.text })
        assertEquals(3, tech.commentary.commentCount)
        assertEquals(1, tech.commentary.likeCount)
        assertEquals(3, sci.commentary.shareCount)
        // Only tech has an observer, and it was told once.
        assertEquals(listOf(tech), heard)
        // The expiry is set at or after the moment the fetch began.
        assertTrue(tech.activityExpires >= before)
    }
}
