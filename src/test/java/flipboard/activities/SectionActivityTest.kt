/*
 * Robolectric tests that open SectionActivity from the places that start it: a follower row, a
 * magazine, a section intent, a deep link and a section link item. One FlapServer on a local port
 * is shared by every test through the companion object, and each test instance points the app's
 * base URL at it and turns ads off before anything fetches. startNext turns the last intent the
 * application started into a built SectionActivity and waits for the expected texts. awaitOnScreen
 * and server.count then check layout and the requests made, and tests that need a user call
 * AccountHelperTest.signIn first.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.userlist.FollowersPresenter
import flipboard.io.NetworkManager
import flipboard.io.UserDataCache
import flipboard.model.Magazine
import flipboard.service.FacebookDeepLinkHandler
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.tapInSheet
import flipboard.util.texts
import flipboard.util.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Sections that aren't the user's favorites, each opened on its own screen as the app opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class SectionActivityTest {
    companion object {
        private val server = FlapServer()
        /**
         * The port returned by start(0) forms the base URL that every request in these tests goes
         * to.
         */
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        // JUnit makes a new instance for each test, so this runs before every test's activities.
        // With ads off, only the server's items fill the section pages.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putBoolean("enable_ads", false).commit()
        // Sets the connection state that NetworkManager checks before it makes requests, so
        // section fetches go out at once.
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the screen that the app last started, which must be the section screen, and waits until it shows [shown]. */
    private fun startNext(vararg shown: String): SectionActivity {
        // nextStartedActivity removes the intent from the shadow application's queue, so each
        // intent is consumed once; if nothing was started, component!! throws.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        // setup drives create, start and resume, so the views exist before the wait below.
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        // Items load asynchronously from the server, so this polls until every expected string is
        // among the texts under the decor view.
        await { texts(root).containsAll(shown.toList()) }
        return activity
    }

    /** Waits until [view] shows on screen: part of it is visible, inside the window. */
    private fun awaitOnScreen(view: View) {
        val r = Rect()
        // getGlobalVisibleRect is true when some part is visible and fills r. Requiring r to lie
        // inside the root's bounds also rejects a view laid out off the window.
        await { view.getGlobalVisibleRect(r) && Rect(0, 0, view.rootView.width, view.rootView.height).contains(r) }
    }

    @Test
    fun aFollowerOpensTheirProfileWhoseFollowIsSaved() {
        AccountHelperTest.signIn("sample_reader")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The presenter lists the followers of user "1001". Its content view is set on a plain
        // host activity so the list lays out and loads.
        val list = FollowersPresenter(host, "1001", "Sample Reader").contentView.also { host.setContentView(it) }.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows exist only once the adapter binds them, so every step is a safe call until the
        // first row shows the follower's name.
        await { list.getChildAt(0)?.findViewById<TextView?>(R.id.item_name)?.text?.toString() == "Another Reader" }
        list.getChildAt(0).performClick()

        // Her header (picture, @username, bio; the view-section item) and, under it, her article.
        val profile = startNext("Another Reader", "@another_reader", "Trains, maps and coffee", "The night train to the coast", "Follow")
        awaitOnScreen(profile.findViewById<View>(R.id.post_narrow_title).parent as View)
        // The profile header's picture is requested from the server as person 2002's image.
        await { server.count("file:images/people/2002.jpg") > 0 }
        assertTrue(views(profile.window.decorView).filterIsInstance<FLToolbar>().any { it.menu.findItem(R.id.view_section_menu_item)?.isVisible == true })
        profile.findViewById<View>(R.id.follow_button).performClick()
        // Asks the server for the user's sections on each call, so the waits below see what was
        // saved rather than a local copy.
        val saved = { FlapClient.client.userInfo().toBlocking().first().sections.orEmpty().map { it.remoteid } }
        await { "flipboard/user%2F2002" in saved() }
        profile.findViewById<View>(R.id.following_button).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        await { "flipboard/user%2F2002" !in saved() }
    }

    @Test
    fun aMagazineOpensOnItsCoverAndItsOwnerInvites() {
        AccountHelperTest.signIn("sample_reader")
        val user = FlipboardManager.instance.user
        // Sign-in brings the user's sections asynchronously. The test waits for the magazine, then
        // unfollows it so it opens as one the user does not follow.
        await { user.findSection("flipboard/magazine%2F1001-weekend") != null }
        user.unfollow(user.findSection("flipboard/magazine%2F1001-weekend")!!, null, null)
        val weekend = Magazine().apply { remoteid = "flipboard/magazine%2F1001-weekend"; title = "Weekend Travel"; service = "flipboard" }
        // Starts the section screen from a plain host activity; startNext then picks up the
        // intent.
        weekend.goToSystemMagazine(Robolectric.buildActivity(Activity::class.java).setup().get(), "profile")

        // The third text is the magazine's contributor list, and the owner comes first.
        val screen = startNext("Weekend Travel", "Short trips worth taking", "Sample Reader, Ana Costa, Ben Okafor")
        assertTrue(screen.findViewById<ViewGroup>(R.id.section_cover_contributor_avatars).childCount > 0)
        assertTrue(texts(screen.findViewById(R.id.section_cover_metrics)).any { it.contains("Article") })
        // The magazine is public, so no privacy icon shows, unlike the private one in the next
        // test.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.section_cover_privacy_icon).visibility)
        awaitOnScreen(screen.findViewById(R.id.section_cover_invite_button))
        screen.findViewById<View>(R.id.section_cover_invite_button).performClick()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        await { shadowOf(screen).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // A chooser carries the real share intent in EXTRA_INTENT. Its text must hold a link under
        // the local base.
        val invite = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT)!!.contains(base))
    }

    @Test
    fun aContributorMayInviteToAPrivateMagazineThatLetsContributorsInvite() {
        AccountHelperTest.signIn("sample_reader")
        // A private magazine owned by user 2002, opened by the signed-in reader, who contributes
        // to it.
        app.startActivity(flipboard.util.ActivityUtil.createSectionIntent(app, "flipboard/magazine%2F2002-old-map", "test"))
        val screen = startNext("Old Map", "Another Reader")
        awaitOnScreen(screen.findViewById(R.id.section_cover_privacy_icon))
        awaitOnScreen(screen.findViewById(R.id.section_cover_invite_button))
    }

    @Test
    fun pullingDownTheFirstPageFetchesNewItems() {
        app.startActivity(flipboard.util.ActivityUtil.createSectionIntent(app, "sid/source/daily-tech-news", "test"))
        val screen = startNext("Chips get smaller again")
        // Baseline count, so the wait below only passes on a fetch caused by the pull.
        val fetches = server.count("updateFeed:sid/source/daily-tech-news")
        val flipView = screen.findViewById<FlipView>(R.id.section_flip_view)
        // All three events share one timestamp. They make a 400 px downward drag (y 100 to 500) at
        // x 100 on the first page.
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)) {
            flipView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
        await { server.count("updateFeed:sid/source/daily-tech-news") > fetches }
    }

    @Test
    fun aBoardsFranchiseHeaderTakesTheTopicOutOfTheBoard() {
        AccountHelperTest.signIn("sample_reader")
        // Reads the board's version from the server on each call; taking a topic out is expected
        // to raise it by exactly one.
        val version = { FlapClient.client.getBoardInfo("board-1").toBlocking().first().results.single().version }
        val before = version()
        app.startActivity(flipboard.util.ActivityUtil.createSectionIntent(app, "sid/board/board-1", "test"))
        val screen = startNext("SCIENCE", "Tides, measured from space")

        // The franchise header's icon opens a sheet. The option removes the SCIENCE topic, and the
        // dialog's primary action confirms it.
        screen.findViewById<View>(R.id.icon).performClick()
        tapInSheet("Remove SCIENCE from this board")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edu_action_primary).performClick()
        await { version() == before + 1 }
    }

    @Test
    fun theDeepLinkOpensTheSectionThatItsUrlResolvesTo() {
        // Only create() is run; that is enough for the handler to resolve the URL and start the
        // section screen.
        Robolectric.buildActivity(FacebookDeepLinkHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("$base/articles/mag-1"))).create()
        startNext("Weekend Travel", "Short trips worth taking")
    }

    @Test
    fun aSectionLinkItemOpensItsSection() {
        // Space's video plays: the host gives its media the default info.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        app.startActivity(flipboard.util.ActivityUtil.createSectionIntent(app, "sid/source/example-news", "test"))
        val paywall = startNext("Space", "Rockets and stars")
        // The example-news section shows a section link item whose click opens the Space topic.
        views(paywall.window.decorView).filterIsInstance<SectionLinkItemView>().first().performClick()
        val space = startNext("Space", "Follow")
        awaitOnScreen(space.findViewById(R.id.video_view))
        // Its first page is in sight, so its video plays: the spinner is gone.
        await { space.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        // The opened topic's items also end up in the user data cache under its section id.
        await { UserDataCache.keptSection("sid/topic/space")!!.hasItems() }
    }
}
