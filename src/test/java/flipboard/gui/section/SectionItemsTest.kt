/*
 * Fetches items of the source section from the server and checks how they bind to item views,
 * where a tap leads, what the long-press menu sends to the server, and how the follow button
 * behaves. Items are fetched lazily by item(), which refreshes the section once and then looks
 * items up by id. Menu and follow steps are confirmed through the server's per-key request counts.
 * The companion's server lives for the whole class, so those counts build up across tests.
 */
package flipboard.gui.section

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.section.item.PostItemViewNarrow
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.HappyUser
import flipboard.util.tapInSheet
import flipboard.util.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The items of a section from the server stand-in: their views, taps, long-press menu and follow button. */
@RunWith(RobolectricTestRunner::class)
class SectionItemsTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /**
     * Property initialisers run after the init block above, so the URL is already set when this
     * host activity is built. It is used to inflate views and to record the activities they start.
     */
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private val section = Section("sid/source/example-news", "source", "Example News", "examplenews", null, false)

    private fun signIn() {
        AccountHelperTest.signIn("sample_reader")
    }

    private fun item(id: String): FeedItem {
        // JUnit creates a new test instance, and so a new section, for each test, so each test
        // does at most one refresh here. The wait also requires the update to have finished.
        if (!section.hasItems()) {
            Section.refresh(section, false)
            await { section.hasItems() && !section.updating.get() }
        }
        // The !! fails the test when the fetched feed has no item with this id.
        return section.findItemById(id)!!
    }

    /**
     * The cast is unchecked; a wrong layout shows up only when the result is used. attachToRoot is
     * false, so the view gets layout params from contentView but is not added to it.
     */
    private fun <T : View> inflate(layout: Int): T = LayoutInflater.from(activity).inflate(layout, activity.contentView, false) as T

    @Test
    fun itemViewsShowTheirItemsFromTheServer() {
        val post = inflate<PostItemViewNarrow>(R.layout.item_post_narrow)
        post.bindItem(section, item("paid-1"))
        assertEquals(listOf("The quiet comeback of the tram", "Cities are laying rails again.", "Example News"), texts(post))

        val link = inflate<SectionLinkItemView>(R.layout.row_item_section_link)
        link.bindItem(section, item("link-1"))
        assertEquals(listOf("Space", "by Space Desk", "Rockets and stars", "Follow", "Space Desk", "Flip"), texts(link))

        // The rate-me card: "no thanks" keeps the answer and offers support; "yes" opens the app's store page.
        val rateMe = inflate<RateMeItemView>(R.layout.item_rate_me).also { activity.contentView.addView(it) }
        // The card is first added to contentView so that its click handlers run inside a view
        // hierarchy.
        rateMe.findViewById<View>(R.id.rate_me_no).performClick()
        assertEquals("no", FlipboardManager.instance.settingsPreferences.getString(HappyUser.rateStateKey, null))
        assertEquals(View.VISIBLE, rateMe.findViewById<View>(R.id.rate_me_support).visibility)
        // Runs the tasks posted after "no" before a second, new card is used for "yes".
        shadowOf(android.os.Looper.getMainLooper()).idle()
        inflate<RateMeItemView>(R.layout.item_rate_me).also { activity.contentView.addView(it) }.findViewById<View>(R.id.rate_me_yes).performClick()
        assertEquals("yes", FlipboardManager.instance.settingsPreferences.getString(HappyUser.rateStateKey, null))
        assertEquals("market://details?id=flipboard.app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aPostCardBoundAfterAnItemWithoutExcerptShowsTheNextItemsExcerpt() {
        val post = inflate<PostItemViewNarrow>(R.layout.item_post_narrow)
        // The first binding has a title and no excerpt. The second binding must fully replace what
        // the first one showed.
        post.bindItem(section, FeedItem("post").apply { title = "Only a title" })
        post.bindItem(section, item("paid-1"))
        assertEquals(listOf("The quiet comeback of the tram", "Cities are laying rails again.", "Example News"), texts(post))
    }

    @Test
    fun aTapOpensTheLinkedSectionOrTheItemsDetail() {
        handleItemClick(item("link-1"), section, emptyList(), 0, activity, false, null)
        // A link item starts the section it points to, identified by its section id extra.
        assertEquals("sid/topic/space", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))

        handleItemClick(item("paid-2"), section, emptyList(), 3, activity, true, null)
        val detail = shadowOf(activity).nextStartedActivity
        // The extras show the 3 passed in arriving as pages_since_last_ad, next to the item and
        // section ids.
        assertEquals(listOf("paid-2", "sid/source/example-news", 3), listOf(detail.getStringExtra("extra_current_item"),
                detail.getStringExtra("extra_section_id"), detail.getIntExtra("pages_since_last_ad", 0)))
        assertTrue(detail.getBooleanExtra("opened_from_seneca", false))
    }

    @Test
    fun aTappedPostOpensOnTheDetailScreenWhereAnotherItemOpensAndBackReturnsToTheSection() {
        val technology = Section("sid/topic/technology", "topic", "Technology", "flipboard", null, false)
        Section.refresh(technology, false)
        await { technology.hasItems() && !technology.updating.get() }
        handleItemClick(technology.findItemById("tech-1")!!, technology, emptyList(), 0, activity, false, null)
        // The post is started for a result, so the request code can be checked against
        // REQUEST_CODE_ITEM.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(REQUEST_CODE_ITEM, started.requestCode)

        // The detail screen is built from the very intent the section recorded.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, started.intent).setup().get()
        val title = detail.findViewById<TextView>(R.id.detail_title)
        val page = shadowOf(detail.findViewById<android.webkit.WebView>(R.id.detail_web_view))
        // The title fills in asynchronously, so the test waits before reading it.
        await { title.text.isNotEmpty() }
        assertEquals(listOf("A lighter laptop for the road", "$base/articles/tech-1"), listOf(title.text.toString(), page.lastLoadedUrl))
        // Tapping the item view swaps both the title and the loaded URL to tech-2 without starting
        // a new activity.
        detail.findViewById<View>(R.id.detail_item).performClick()
        assertEquals(listOf("Why phones keep getting taller", "$base/articles/tech-2"), listOf(title.text.toString(), page.lastLoadedUrl))

        detail.onBackPressed()
        assertTrue(detail.isFinishing)
        // Back finishes the detail screen with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    @Test
    fun theLongPressMenuActsThroughTheServer() {
        // The menu actions below are checked against the signed-in user sample_reader.
        signIn()
        val item = item("paid-1")
        val menu = ItemActionOverflowMenu(activity, section, item, "layout")

        // Like: the server counts the user's like.
        menu.showOverflowMenu("layout")
        tapInSheet(activity.getString(R.string.share_rate_up))
        // The server counts a like under the item's social id.
        await { server.count("like:social-paid-1") == 1 }
        assertTrue(item.isLiked())

        // Show less, not interested: the domain goes to the server, then the topic picked; the item is hidden.
        menu.showOverflowMenu("layout")
        tapInSheet(activity.getString(R.string.share_rate_off))
        tapInSheet(activity.getString(R.string.disinterested))
        // The picked topic is sent only once the dialog's done button is tapped.
        tapInSheet(activity.getString(R.string.deselect_title))
        (ShadowDialog.getLatestDialog().findViewById<View>(R.id.done_button)).performClick()
        // Both negative preferences must arrive: the item's domain, localhost, and the topic that
        // was picked.
        await { server.count("negativePreferences:localhost") == 1 && server.count("negativePreferences:sid/topic/science") == 1 }
        assertTrue(FlipboardManager.instance.user.isItemHidden(item))

        // Report as offensive: confirmed, the server has the report.
        menu.showOverflowMenu("layout")
        tapInSheet(activity.getString(R.string.report_content))
        tapInSheet(activity.getString(R.string.report_offensive_content))
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        await { server.count("flagItem:offensive") == 1 }

        // Share: the item's title and shortened link go to the apps that send text.
        menu.showOverflowMenu("layout")
        tapInSheet(activity.getString(R.string.share))
        // The share intent starts asynchronously, so the test waits for it before reading it.
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is passed as the message, so a failure prints what was actually shared. The
        // link after the title must begin with the server's /s/ path.
        assertTrue(text, text.startsWith("The quiet comeback of the tram $base/s/"))
    }

    @Test
    fun theFollowButtonFollowsAndUnfollowsOnlyASignedInUser() {
        val space = Section("sid/topic/space", "topic", "Space", "flipboard", null, false)
        val profile = Section("flipboard/user%2F1001", "profile", "Sample Reader", "flipboard", null, false)
        var button = FollowButton(activity).also { activity.contentView.addView(it) }

        // Not signed in, following a profile asks to log in first.
        FlipboardManager.instance.logOut(null)
        // Binds the button to a profile section while no one is signed in.
        button.setSection(profile)
        button.findViewById<View>(R.id.follow_button).performClick()
        // Runs the posted tasks so the login dialog exists before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.dialog_share_login_title), shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
        assertFalse(FlipboardManager.instance.user.isFollowing(profile))

        signIn()
        val user = FlipboardManager.instance.user
        // A new button is made after sign-in and bound to the space topic.
        button = FollowButton(activity).also { activity.contentView.addView(it) }
        button.setSection(space)
        // The button subscribes to the user's events on the io thread when attached; a user taps later than that.
        Thread.sleep(300)
        button.findViewById<View>(R.id.follow_button).performClick()
        // The server counts follows for user 1001. Following space takes it to 4, and unfollowing
        // below brings it back to 3.
        await { server.count("follows:1001") == 4 }
        // Child 1 of the flipper is the "following" state; child 0 is the follow button.
        assertEquals(1, (button.findViewById<View>(R.id.following_button_flipper) as android.widget.ViewFlipper).displayedChild)
        assertTrue(user.isFollowing(space))

        // Unfollowing asks first.
        button.findViewById<View>(R.id.following_button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        await { server.count("follows:1001") == 3 }
        assertFalse(user.isFollowing(space))
        assertEquals(0, (button.findViewById<View>(R.id.following_button_flipper) as android.widget.ViewFlipper).displayedChild)
    }
}
