/*
 * Runs the app's real launch path under Robolectric against a FlapServer on a local port. Each
 * test signs in the seeded reader and starts LaunchActivity. It then builds HomeCarouselActivity
 * from the intent LaunchActivity started, and waits until the pager adapter reaches the expected
 * page count. Checks go through the adapter's pages and views, the title strip's row of titles,
 * the latest dialog, and the request counts the server keeps. The server and FlipboardManager's
 * settings outlive each test. So tests that follow or create a section unfollow it again and wait
 * for the reader's follows count to be back at three.
 */
package flipboard.gui.board

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.abtest.ExperimentFlags
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.MagazineTileView
import flipboard.io.NetworkManager
import flipboard.io.UserDataCache
import flipboard.model.Ad
import flipboard.model.TopicInfo
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.ActivityUtil
import flipboard.util.OnboardingTracker
import flipboard.util.tapInSheet
import flipboard.util.texts
import flipboard.util.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The home carousel as the app opens it (LaunchActivity, for a user past the first launch) on the
 * server stand-in's user: its pages and title strip, the refresh of its sections, and the
 * intents that open it at a page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class HomeCarouselActivityTest {
    /**
     * Shared by every test instance, so the server starts once; the value start(0) returns is the
     * port appended to the URL that both the content and ad servers are pointed at.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
        /**
         * Section ids as the adapter reports them and as the server keys its updateFeed counts;
         * WEEKEND keeps its slash encoded as %2F.
         */
        private const val SCIENCE = "sid/topic/science"
        private const val WEEKEND = "flipboard/magazine%2F1001-weekend"
    }

    /**
     * Used for the launch intent of the app's own package and, through its shadow, to pick up the
     * activities the app starts.
     */
    private val app = RuntimeEnvironment.getApplication()

    init {
        // Runs before each test, since JUnit builds a new instance per test. Ads are off, so no ad
        // pages shift the positions the tests use. With firstLaunch false, LaunchActivity goes on
        // to the carousel. commit writes the values before any activity reads them.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", false).putBoolean("firstLaunch", false).commit()
        NetworkManager.updateConnectionState(true, false, true)
        // A user who has seen the carousel before (no splash page over it).
        OnboardingTracker.onboardingState = 3
    }

    /** Signs the seed's reader in, then starts the app and follows LaunchActivity to the carousel, its favorites shown. */
    private fun openHome(pagesShown: (Int) -> Boolean = { it == 6 }): ActivityController<HomeCarouselActivity> {
        // The sign-in comes first so that LaunchActivity and the carousel start with the reader's
        // account and favorites.
        AccountHelperTest.signIn("sample_reader")
        // setup takes LaunchActivity through create, start and resume; it starts the carousel
        // rather than hosting it, so the carousel's intent is read from the application shadow
        // next.
        Robolectric.buildActivity(LaunchActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The default predicate waits for 6 pages: profile, cover stories, three favorites and the
        // creator page. Tests that add a magazine or begin in onboarding pass their own.
        await { pagesShown(home.get().homeCarouselPagerAdapter.count) }
        return home
    }

    /**
     * The result is nullable: views can hold no view for a position, and callers that need one use
     * !!.
     */
    private fun page(home: HomeCarouselActivity, position: Int): View? = home.homeCarouselPagerAdapter.views[position]

    /**
     * Only section pages carry a presenter with a FlipView; the cast fails at the profile or
     * creator position, and !! fails if the presenter is not yet set.
     */
    private fun HomeCarouselPagerAdapter.flipViewAt(position: Int) = (pages[position] as CarouselPage.SectionCarouselPage).presenter!!.flipView

    /**
     * The strip's first child holds one title view per page, so getChildAt(n) on it is the title
     * of page n.
     */
    private fun titles(home: HomeCarouselActivity): LinearLayout =
            (home.findViewById<ViewGroup>(R.id.sliding_title_layout).getChildAt(0) as LinearLayout)

    @Test
    fun launchOpensTheFavoritesWithCoverStoriesFirstAndATappedTitleChangesThePage() {
        val home = openHome().get()
        val adapter = home.homeCarouselPagerAdapter

        // Profile, cover stories, the reader's three favorites in their order, the creator page.
        assertEquals(COVER_STORIES_POSITION, home.viewPager.currentItem)
        // getSectionAt gives null for pages that are not sections, so the !! also checks that
        // positions 2 to 4 are sections.
        assertEquals(listOf("sid/topic/technology", SCIENCE, WEEKEND), (2..4).map { adapter.getSectionAt(it)!!.sectionId })
        // Awaited because the favorites' titles fill in as their feeds load; they show
        // upper-cased, as the Parts test's "Technology" shows here as TECHNOLOGY.
        await { (1..4).map { adapter.getPageTitle(it) } == listOf("COVER STORIES", "TECHNOLOGY", "SCIENCE", "WEEKEND TRAVEL") }
        await { texts(page(home, COVER_STORIES_POSITION)).contains("Night trains are back") }
        // The covers' images are served, and a section's cover shows its next item too.
        await { server.count("file:images/cover-1.jpg") > 0 }
        // Page 2 is technology; its second item, also checked in HomeCarouselPartsTest, sits in
        // the two-up slot of the cover.
        assertEquals(listOf("Why phones keep getting taller"), texts(page(home, 2)!!.findViewById(R.id.two_up_article_title_2)))

        // Child 3 of the title row is SCIENCE; the click's page change is posted to the main
        // looper, so idle() runs it before the asserts.
        titles(home).getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, home.viewPager.currentItem)
        assertEquals(home.getColor(R.color.carousel_title_selected), (titles(home).getChildAt(3) as TextView).currentTextColor)
        await { texts(page(home, 3)).contains("A new map of the ocean floor") }
    }

    @Test
    fun aLaterResumeFetchesTheStaleSectionsButTheOpenOneAndAPullShowsTheNewItems() {
        val controller = openHome()
        val home = controller.get()
        val adapter = home.homeCarouselPagerAdapter
        // false jumps straight to the page without the paging animation.
        home.viewPager.setCurrentItem(3, false)
        await { texts(page(home, 3)).contains("A new map of the ocean floor") }
        // The science section is opened past its cover.
        adapter.flipViewAt(3).setCurrentItem(1, false)
        await { adapter.activeFlipView != null }
        // Baselines: only increases after the resume are compared.
        val science = server.count("updateFeed:$SCIENCE")
        val weekend = server.count("updateFeed:$WEEKEND")

        // Past the refresh interval, coming back to the screen fetches the sections but the open one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(ExperimentFlags.contentRefreshIntervalMinutes + 1L))
        controller.pause().resume()
        await { server.count("updateFeed:$WEEKEND") > weekend }
        // Science's count is unchanged, so the section open past its cover was left out of the
        // refresh.
        assertEquals(science, server.count("updateFeed:$SCIENCE"))

        // An item flipped into the magazine elsewhere shows on its page after a pull.
        FlapClient.client.sendToMagazine("magazine/1001-weekend", "sci-1").toBlocking().first()
        home.viewPager.setCurrentItem(4, false)
        // Page 4, weekend travel, has an FLSwipeRefreshLayout at its root, which takes the pull.
        val ptr = page(home, 4) as FLSwipeRefreshLayout
        // All four events share one timestamp: down at y=50, moves to 200 and 600, and up at 600,
        // a downward drag of 550 px that the test expects to start a refresh.
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
        // The science item sent above now shows in the weekend page, so the pull fetched the
        // magazine anew.
        await { texts(ptr).contains("A new map of the ocean floor") }
    }

    @Test
    fun intentsOpenTheGivenSectionProfileCreatorOrNotifications() {
        val controller = openHome()
        val home = controller.get()

        // A section opened elsewhere in the app reaches the running carousel (singleTop).
        ActivityUtil.openSection(home, home.homeCarouselPagerAdapter.getSectionAt(3)!!, "test")
        controller.newIntent(shadowOf(home).nextStartedActivity)
        await { home.viewPager.currentItem == 3 }

        // Each Action built into an intent moves the pager: Profile to PROFILE_PAGE_POSITION and
        // CreateBoard to 5, the creator page after the three favorites.
        controller.newIntent(HomeCarouselActivity.newIntent(home, "test", HomeCarouselActivity.Action.Profile()))
        await { home.viewPager.currentItem == PROFILE_PAGE_POSITION }

        controller.newIntent(HomeCarouselActivity.newIntent(home, "test", HomeCarouselActivity.Action.CreateBoard()))
        await { home.viewPager.currentItem == 5 }
        // The header stays over the creator page, which leaves room for it.
        assertTrue(home.headerView.width > 0 && home.headerView.translationX == 0f)

        // Notifications does not change the page; it shows a dialog, which is awaited instead.
        controller.newIntent(HomeCarouselActivity.newIntent(home, "test", HomeCarouselActivity.Action.Notifications()))
        await { ShadowDialog.getLatestDialog()?.isShowing == true }

        // An ad's showSection link: its section joins the user's sections, and the carousel pages to it.
        FLAdManager.openAdLink(home, home.homeCarouselPagerAdapter.getSectionAt(2)!!, Ad().apply { ad_id = "ad-page-1"; ad_type = "page" },
                "flipboard://showSection/sid%2Ftopic%2Fspace?title=Space")
        controller.newIntent(shadowOf(home).nextStartedActivity)
        await { home.homeCarouselPagerAdapter.getSectionAt(home.viewPager.currentItem)?.sectionId == "sid/topic/space" }
    }

    @Test
    fun theCoversMenuOpensTheFavoritesListWhereARemovalIsKept() {
        val home = openHome().get()
        home.viewPager.setCurrentItem(3, false)
        await { texts(page(home, 3)).contains("A new map of the ocean floor") }

        // A long click on the cover's headline background opens the covers menu as a dialog.
        page(home, 3)!!.findViewById<View>(R.id.headline_background).performLongClick()
        // clickText finds the exact text and clicks its nearest clickable ancestor.
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Reorder favorites")
        // Taken after the click: the favorites list is in the newer dialog that the menu item
        // opened.
        val list = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.favorites)
        // The dialog's list is laid out at 360x640 before its texts are read.
        layOut(list)
        // The filter keeps only the favorites' names, since the list shows other texts too.
        assertEquals(listOf("Technology", "Science", "Weekend Travel"), texts(list).filter { it in listOf("Technology", "Science", "Weekend Travel") })

        // The row whose texts include Science; its own remove button is clicked, not the first one
        // in the list.
        val science = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains("Science") }
        science.findViewById<View>(R.id.reorder_remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // One favorite fewer: 6 pages become 5.
        await { home.homeCarouselPagerAdapter.count == 5 }
        // After trimCache, the first value observeUserData gives lists the remaining favorites,
        // technology then weekend, with science gone.
        UserDataCache.trimCache()
        assertEquals(listOf("sid/topic/technology", WEEKEND), UserDataCache.observeUserData().toBlocking().first().map { it.sectionId })
    }

    @Test
    fun anExistingUsersTourRunsFromTheSplashPageToTheLastPageOnce() {
        // State 1 shows the splash page over the carousel; its button starts the tour.
        OnboardingTracker.onboardingState = 1
        // Whatever favorites an earlier test left.
        val home = openHome { it > 0 }.get()
        clickText(home.window.decorView, home.getString(R.string.splash_page_button))
        // Two sheets come in turn; each is checked for its title and closed with its primary
        // action. idleFor lets two seconds of posted work run, so the pager can move and the next
        // sheet open.
        for (title in listOf(R.string.widget_defaults_your_home_carousel_title, R.string.widget_defaults_carousel_profile_edu_2_title)) {
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            assertTrue(texts(sheet).contains(home.getString(title)))
            clickText(sheet, home.getString(R.string.board_page_edu_primary_action))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // The tour ends on the last page, count - 1, whatever number of favorites is shown.
        assertEquals(home.homeCarouselPagerAdapter.count - 1, home.viewPager.currentItem)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(home.getString(R.string.widget_defaults_carousel_promote_sections_title)))
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(home.getString(R.string.widget_defaults_carousel_promote_sections_description)))
        // Reaching the last page ends the tour: the next start shows no splash page.
        assertEquals(3, OnboardingTracker.onboardingState)
    }

    @Test
    fun aNewUsersCarouselIsLockedUntilItsSectionsLoadThenItsFinalSheetOnTheLastPageUnlocksIt() {
        // State 2 locks the carousel until its sections load, then shows the "stories not loading"
        // finale sheet.
        OnboardingTracker.onboardingState = 2
        val home = openHome { it > 0 }.get()
        val title = home.getString(R.string.widget_defaults_carousel_finale_stories_not_loading_title)
        await { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains(title) } == true }
        // The finale sheet shows with the pager on the last page and the carousel still locked;
        // only its button unlocks it.
        assertEquals(home.homeCarouselPagerAdapter.count - 1, home.viewPager.currentItem)
        assertTrue(home.isCarouselLocked)
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, home.getString(R.string.widget_defaults_carousel_finale_stories_not_loading_button))
        assertFalse(home.isCarouselLocked)
    }

    @Test
    fun aBoardCreatedFromTheCreatorPageIsPagedToAndItsCustomizationSheetOpens() {
        // The board's items include a video.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val home = openHome().get()
        // A TopicInfo marked as a topic makes a board for that topic; the carousel pages to it and
        // opens its customization sheet.
        home.onCreateBoardClicked(TopicInfo("sid/topic/space").apply { title = "Space"; topic = true })
        await { home.bottomSheetLayout.isSheetShowing }
        // The board is read at the pager's current position, so this also checks that the carousel
        // paged to it.
        val board = home.homeCarouselPagerAdapter.getSectionAt(home.viewPager.currentItem)!!
        assertEquals("Space", board.title)
        assertTrue(board.isBoard && board.userEditable)

        // The seed's reader follows the seed's favorites again, for the other tests.
        val user = FlipboardManager.instance.user
        // The unfollow is sent in the background; the server's follows count for the reader's uid
        // is awaited at 3 before the next test.
        user.unfollow(board, "test", null)
        await { server.count("follows:" + user.uid) == 3 }
    }

    @Test
    fun aMagazineCreatedFromTheCreatorPageIsPagedTo() {
        val home = openHome().get()
        // CustomBoardInfo starts CreateCustomMagazineActivity for a result rather than making a
        // board.
        home.onCreateBoardClicked(BoardsRecyclerView.CustomBoardInfo())
        // The same request intent builds the creator and later routes its result back to the
        // carousel.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, request).setup().get()
        create.findViewById<TextView>(R.id.create_magazine_title).text = "Rivers"
        create.findViewById<View>(R.id.create_magazine_button).performClick()
        // The creator finishes once the server has made the magazine, so its result code and
        // intent are set by then.
        await { create.isFinishing }
        // receiveResult passes the creator's result back to the carousel, as the system would on
        // its return.
        shadowOf(home).receiveResult(request, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        await { home.homeCarouselPagerAdapter.getSectionAt(home.viewPager.currentItem)?.title == "Rivers" }

        // The seed's reader follows the seed's favorites again, for the other tests.
        val user = FlipboardManager.instance.user
        user.unfollow(home.homeCarouselPagerAdapter.getSectionAt(home.viewPager.currentItem)!!, "test", null)
        await { server.count("follows:" + user.uid) == 3 }
    }

    @Test
    fun theProfilePagesMagazinesAndContentsOpenTheirSections() {
        val controller = openHome()
        val home = controller.get()
        // The adapter's profilePage must be built for the !! to pass; paging to it first comes
        // before the read.
        home.viewPager.setCurrentItem(PROFILE_PAGE_POSITION, false)
        val profile = home.homeCarouselPagerAdapter.profilePage!!
        // Laid out so the profile's lists have rows to find texts in.
        layOut(profile)

        // Another reader's magazine, marked by its author, opens on its own screen.
        assertTrue(texts(profile).contains("By Another Reader"))
        // Old Map is another reader's magazine; it opens a separate section screen, whose id is
        // read from the started intent's extra.
        clickText(profile.findViewById(R.id.profile_magazine_list), "Old Map")
        assertEquals("flipboard/magazine%2F2002-old-map", shadowOf(app).nextStartedActivity.getStringExtra("extra_section_id"))

        // A favorite in the contents opens in the carousel.
        profile.showContentPage(ProfileContentPage.TOC)
        clickText(profile.findViewById(R.id.profile_toc_list), "Science")
        controller.newIntent(shadowOf(app).nextStartedActivity)
        await { home.homeCarouselPagerAdapter.getSectionAt(home.viewPager.currentItem)?.sectionId == SCIENCE }
    }

    @Test
    fun aMagazineMovedToThePrimaryPlaceFromItsOptionsIsFirstOnTheServer() {
        // The sign-in comes before the magazine is created, so it belongs to the seeded reader;
        // openHome signs the same reader in again.
        AccountHelperTest.signIn("sample_reader")
        FlapClient.client.createMagazine("Rivers", null, "public", null).toBlocking().first()
        // The new magazine adds a page, so 7 are awaited instead of 6.
        val home = openHome { it == 7 }.get()
        home.viewPager.setCurrentItem(PROFILE_PAGE_POSITION, false)
        val profile = home.homeCarouselPagerAdapter.profilePage!!
        layOut(profile)

        // The first MagazineTileView whose texts include Rivers; its options icon opens a sheet of
        // actions.
        val tile = views(profile).first { it is MagazineTileView && texts(it).contains("Rivers") }
        tile.findViewById<View>(R.id.options_icon).performClick()
        // tapInSheet taps the sheet item with this title.
        tapInSheet(home.getString(R.string.move_to_primary_magazine_title))
        // The server's user info is read anew until Rivers is the first of the reader's magazines.
        await { FlapClient.client.userInfo().toBlocking().first().magazines!!.first().title == "Rivers" }

        // The seed's reader follows the seed's favorites again, for the other tests.
        val user = FlipboardManager.instance.user
        // Rivers is found among the user's sections by title to unfollow it.
        user.unfollow(user.sections.first { it.title == "Rivers" }, "test", null)
        await { server.count("follows:" + user.uid) == 3 }
    }

    private fun layOut(view: View) {
        // 360x640 px matches the Config qualifier: 360 by 640 dp at mdpi, where one dp is one
        // pixel.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 640)
    }

    private fun clickText(root: View, text: String) {
        // Depth-first in child order; the first TextView whose whole text equals the given text
        // wins, and the !! below fails if none does.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var target = find(root)!!
        // The matching text often sits inside a clickable row or button, so the climb goes up to
        // the first clickable ancestor.
        while (!target.isClickable) target = target.parent as View
        target.performClick()
        // Clicks post their work to the main looper, so it is run before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
