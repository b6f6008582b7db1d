/*
 * Builds a section screen through SectionViewPresenter inside a plain host activity and checks
 * what it does. open() creates the presenter, puts its content view in the activity, and waits for
 * the section to be fully fetched. The tests then move the flip view, send touch drags, or trigger
 * toolbar entries. They check the pages shown, the server's request counts and the activities that
 * were started. The server from the companion serves every test in the class, which is why tests
 * compare its counts against values read before acting.
 */
package flipboard.gui.section

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.activities.WebViewActivity
import flipboard.app.R
import flipboard.gui.FLTextIntf
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The section screen as the home carousel builds it (SectionViewPresenter("home_carousel", true,
 * section, null, ...)) on sections of the server stand-in: pages, paging, pull to refresh, the
 * header and the toolbar menu.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class SectionViewTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
        /**
         * The news source that most tests open.
         */
        private const val NEWS = "sid/source/daily-tech-news"
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", false).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private class Screen(val activity: FlipboardActivity, val section: Section, val presenter: SectionViewPresenter) {
        /**
         * Reads the view of whichever page the flip view is currently showing.
         */
        val page: View
            get() = presenter.flipView.currentView
    }

    private fun signIn() {
        AccountHelperTest.signIn("sample_reader")
    }

    /** Shows the section in an activity as the carousel does, and waits for its items. */
    private fun open(sectionId: String, type: String, title: String? = null): Screen {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val section = Section(sectionId, type, title, "flipboard", null, false)
        // The trailing lambda hands the presenter its activity.
        val presenter = SectionViewPresenter("home_carousel", true, section, null, false) { activity }
        // Pull to refresh is enabled before onCreate, ahead of the view being built.
        presenter.pullToRefreshEnabled = true
        presenter.onCreate()
        activity.setContentView(presenter.contentView)
        Section.refresh(section, false)
        // Waits until the section has no more items to fetch and no update is running, so every
        // page exists.
        await { section.isExhausted && !section.updating.get() }
        return Screen(activity, section, presenter)
    }

    /**
     * Children are read in index order, not by position. Visibility is checked only on text views,
     * so a hidden ViewGroup is still walked, and empty texts are kept.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is FLTextIntf -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    private fun drag(screen: Screen, fromY: Float, toY: Float) {
        val flipView = screen.presenter.flipView
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)) {
            // All three events share one timestamp and x = 100, so only the vertical distance from
            // fromY to toY differs.
            val event = MotionEvent.obtain(time, time, action, 100f, y, 0)
            flipView.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chooseMenuItem(screen: Screen, id: Int) {
        // The toolbar belongs to the header of the current page; !! fails when the page has no
        // header or no toolbar.
        val toolbar = (screen.page as SectionPage).headerView!!.toolbar!!
        // performIdentifierAction returns false when no entry handles the id, so the assertion
        // catches an unhandled entry.
        assertTrue(toolbar.menu.performIdentifierAction(id, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSectionsItemsFillPagesThatFlipOneByOne() {
        val screen = open(NEWS, "source")

        // The pages hold the items in feed order, each page as many as its template fits.
        val groups = screen.presenter.paginator.groups
        assertEquals((1..7).map { "news-$it" }, groups.flatMap { g -> g.items.map { it.id } })
        // The adapter gives one page per group.
        assertEquals(groups.size, screen.presenter.adapter!!.count)
        assertTrue(texts(screen.page).contains("Chips get smaller again"))

        // Flips to the second page with animation; the idle that follows lets it settle.
        screen.presenter.flipView.setCurrentItem(1, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, screen.presenter.flipView.currentItem)
        assertTrue(texts(screen.page).containsAll(groups[1].items.map { it.title }))
    }

    @Test
    fun theNextItemsAreFetchedByPageKeyAndAnEmptySectionSaysSo() {
        val fetches = server.count("updateFeed:$NEWS")
        val screen = open(NEWS, "source")

        // The first page of items (page size 4) leaves few pages ahead, so the next page is fetched with its key.
        assertEquals(fetches + 2, server.count("updateFeed:$NEWS"))
        screen.presenter.flipView.setCurrentItem(screen.presenter.paginator.groups.size - 1, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(screen.page).contains("Cameras that see in the dark"))

        val empty = open("flipboard/user%2F1001", "profile")
        // An empty section shows a LoadingPage that carries the no-content text.
        assertTrue(empty.page is LoadingPage)
        assertEquals(listOf(empty.activity.getString(R.string.section_no_content)), texts(empty.page))
    }

    @Test
    fun pullingPastTheThresholdOnTheFirstPageRefreshes() {
        val screen = open(NEWS, "source")
        val fetches = server.count("updateFeed:$NEWS")

        // A short pull does not refresh; a pull past a quarter of the page does.
        drag(screen, 100f, 200f)
        // On the 640-pixel page a quarter is 160 pixels. The 100-pixel drag stays below it and the
        // 400-pixel drag below passes it.
        assertEquals(fetches, server.count("updateFeed:$NEWS"))
        drag(screen, 100f, 500f)
        // Waits until the refresh has fetched again and finished, before checking that the content
        // is back.
        await { server.count("updateFeed:$NEWS") > fetches && screen.section.isExhausted && !screen.section.updating.get() }
        assertTrue(texts(screen.page).contains("Chips get smaller again"))
    }

    @Test
    fun theHeaderShowsTheSectionAndSharesIt() {
        signIn()
        val screen = open("flipboard/user%2F2002", "profile", "Another Reader")

        val header = (screen.page as SectionPage).headerView!!
        val shown = texts(header)
        // The list is passed as the message, so a failure shows every header text that was found.
        assertTrue(shown.toString(), shown.containsAll(listOf("Another Reader", "1 followers")))

        chooseMenuItem(screen, R.id.menu_share_section)
        await { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text carries a link on the same base URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(base))
    }

    @Test
    fun theToolbarMenuEntriesDoTheirWork() {
        signIn()
        val screen = open(NEWS, "source")
        // Starts on page 2 so that going to the beginning visibly moves back to 0.
        screen.presenter.flipView.setCurrentItem(2, true)
        shadowOf(Looper.getMainLooper()).idle()

        chooseMenuItem(screen, R.id.menu_goto_beginning)
        assertEquals(0, screen.presenter.flipView.currentItem)

        chooseMenuItem(screen, R.id.density_menu_item)
        val density = shadowOf(screen.activity).nextStartedActivity
        assertEquals(SettingsDensityActivity::class.java.name, density.component!!.className)
        // The density screen receives the section id under "sid".
        assertEquals(NEWS, density.getStringExtra("sid"))

        chooseMenuItem(screen, R.id.menu_view_guide)
        assertEquals(ContentDrawerTabletActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)

        chooseMenuItem(screen, R.id.menu_flip_compose)
        val compose = shadowOf(screen.activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, compose.component!!.className)
        assertEquals(NEWS, compose.getStringExtra("remoteId"))

        chooseMenuItem(screen, R.id.report_menu_item)
        // Reporting is confirmed only by the server's flag count for the section.
        await { server.count("flagSection:$NEWS") == 1 }

        val fetches = server.count("updateFeed:$NEWS")
        chooseMenuItem(screen, R.id.menu_sync)
        // Sync fetches the feed again, so the count grows beyond the value read just before.
        await { server.count("updateFeed:$NEWS") > fetches }
    }

    @Test
    fun seenItemsAreMarkedReadAndTheSessionCountsItsFlips() {
        val screen = open(NEWS, "source")
        screen.presenter.flipView.setCurrentItem(1, true)
        shadowOf(Looper.getMainLooper()).idle()

        val seen = screen.presenter.paginator.groups[1].items
        // Each item on the page that was flipped to is reported as read exactly once.
        await { seen.all { server.count("read:" + it.id) == 1 } }
        val tracker = screen.presenter.usageTracker
        // One flip gives a scroll count of 1, and the items seen are among the visible items.
        assertEquals(1, tracker.scrollCount)
        assertTrue(tracker.visibleItems.containsAll(seen))

        // Finishing the session reports its counts once and starts the next one at zero.
        screen.presenter.finishSession("background")
        assertEquals(0, screen.presenter.usageTracker.scrollCount)
    }
}
