/*
 * Opens SocialCardActivity for one item of a section against a FlapServer on a local port, and
 * reads the comment list's rendered rows. text() gathers one view id's text from every attached
 * row that has it, so header rows and comment rows are told apart by id. Each test waits for the
 * server's data to show, acts through a view or a span, and then checks the list and the server's
 * request counts.
 */
package flipboard.gui.comments

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import flipboard.activities.SocialCardActivity
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import flipboard.util.AccountHelperTest.Companion.await

/** An item's comments on its social card, from the server stand-in: the header, posting and flagging. */
@RunWith(RobolectricTestRunner::class)
class CommentsViewTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private fun open(sectionId: String, itemId: String): SocialCardActivity {
        // The activity finds its item by these two extras, the section id and the item id.
        val intent = Intent(RuntimeEnvironment.getApplication(), SocialCardActivity::class.java)
                .putExtra("extra_section_id", sectionId).putExtra("extra_current_item", itemId)
        return Robolectric.buildActivity(SocialCardActivity::class.java, intent).setup().get()
    }

    private fun text(activity: SocialCardActivity, id: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        // Only rows attached to the RecyclerView are read; rows without the id are skipped by
        // mapNotNull.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    @Test
    fun commentsShowUnderTheHeaderAndAFlaggedCommentIsSentAndLeavesTheList() {
        val activity = open("sid/topic/technology", "tech-1")
        await { text(activity, R.id.comment_text).size == 2 }
        assertEquals(listOf("A lighter laptop for the road"), text(activity, R.id.comment_header_title))
        // The stats line begins with " · "; the counts are singular or plural as the numbers
        // require.
        assertEquals(listOf(" · 1 like · 2 comments"), text(activity, R.id.comment_header_social_stats))
        assertEquals(listOf("Sample Reader", "Another Reader"), text(activity, R.id.comment_author))
        // Tapping the preview opens the item itself, with the same item id in the started intent.
        activity.findViewById<android.view.View>(R.id.social_card_preview).performClick()
        assertEquals("tech-1", shadowOf(activity).nextStartedActivity.getStringExtra("extra_current_item"))

        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        // Child 0 is the header, so child 2 is the second comment, the one flagged.
        list.getChildAt(2).findViewById<TextView>(R.id.comment_flag).performClick()
        await { text(activity, R.id.comment_text) == listOf("Finally, a charger I can leave at home.") }
        // The flagged comment leaves the header too: 2 comments become 1, with the singular form.
        assertEquals(listOf(" · 1 like · 1 comment"), text(activity, R.id.comment_header_social_stats))
    }

    @Test
    fun aCommentPostedThroughTheInputIsSentAndShows() {
        val activity = open("sid/topic/science", "sci-1")
        await { text(activity, R.id.comment_header_title) == listOf("A new map of the ocean floor") }

        // The input is padded with spaces; the comment shows trimmed, and the input is then
        // cleared.
        activity.findViewById<FLMentionEditText>(R.id.comment_input).setText("  Mine is deeper still.  ")
        activity.findViewById<TextView>(R.id.comment_send).performClick()
        await { text(activity, R.id.comment_text) == listOf("Mine is deeper still.") }
        assertEquals(listOf(" · 1 comment"), text(activity, R.id.comment_header_social_stats))
        assertEquals("", activity.findViewById<FLMentionEditText>(R.id.comment_input).text.toString())
        // Exactly one reply request reached the server for the post.
        assertEquals(1, server.count("reply"))
    }

    @Test
    fun aTweetsHeaderLikesTheItemThroughItsLikeLink() {
        val activity = open("sid/topic/science", "sci-2")
        // Waits until the header's stats carry the Like link, which arrives with the item's social
        // data.
        await { text(activity, R.id.comment_header_social_stats).firstOrNull()?.contains("Like") == true }
        val stats = activity.findViewById<TextView>(R.id.comment_header_social_stats)
        assertTrue(stats.text.toString().contains("3 reposts · Share · Like"))
        // The stats text holds two clickable spans, Share and Like; the test treats the second as
        // Like.
        val spans = (stats.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, spans.size)
        spans[1].onClick(stats)
        await { stats.text.toString().contains("1 like") }
        // After the like, the count shows 1 like and the link turns to Unlike; the server saw one
        // like for the item's social id.
        assertTrue(stats.text.toString().endsWith("Unlike"))
        assertEquals(1, server.count("like:social-sci-2"))
    }
}
