/*
 * Tests carousel parts without the carousel activity, under Robolectric. A bare FlipboardActivity
 * hosts the home_carousel layout with a hand-made adapter. Sections fetch their feeds from a
 * FlapServer on a local port, and UserDataCache reads and reorders the signed-in reader's
 * favorites. The init block comes before the activity property, and Kotlin runs them in that
 * order, so the server URL and network state are set before the activity is built.
 */
package flipboard.gui.board

import android.support.v4.view.PagerAdapter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.abtest.ExperimentFlags
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.HomeCarouselViewPager
import flipboard.io.NetworkManager
import flipboard.io.UserDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/**
 * The home carousel's parts that run without its section pages: the title strip over the pager,
 * a favorite's cover card on the server stand-in's items, and which sections a refresh fetches.
 */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselPartsTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()

    /** Three plain pages, titled as the strip shows them. */
    private class Pages(private val titles: List<String>) : PagerAdapter(), TitleStripElements {
        // Each page is a TextView added to the pager container and returned as its key, so
        // isViewFromObject matches by identity and destroyItem removes that view.
        override fun getCount() = titles.size
        override fun instantiateItem(container: ViewGroup, position: Int): Any = TextView(container.context).also { it.text = titles[position]; container.addView(it) }
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = container.removeView(`object` as View)
        override fun isViewFromObject(view: View, `object`: Any) = view === `object`
        // The strip's elements match the pages one to one, with no wide last page and no spacer
        // pages.
        override fun getElementCount() = titles.size
        override fun getPageTitle(index: Int): CharSequence? = titles[index]
        override fun isWideLastPage(index: Int) = false
        override fun getElementWidth(index: Int) = 0
        override fun isSpacerPage(index: Int) = false
    }

    private fun layOut(root: View) {
        // 1080x1920 gives the pager a full width, so the swipe below crosses most of a page.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /**
     * Every event sits at y=500 with down time 0; callers pass event times 10 ms apart, so each
     * gesture reads as one quick drag.
     */
    private fun touch(view: View, action: Int, x: Float, time: Long) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 500f, 0))

    @Test
    fun titleStripFollowsTheCarouselPagerWhenATitleIsTappedOrThePageSwiped() {
        activity.setContentView(R.layout.home_carousel)
        val pager = activity.findViewById<HomeCarouselViewPager>(R.id.page_adapters_page_view_pager)
        val strip = activity.findViewById<SlidingTitleLayout>(R.id.sliding_title_layout)
        val pages = Pages(listOf("COVER STORIES", "TECHNOLOGY", "SCIENCE"))
        // Order matters: the strip is tied to the pager, the adapter set, then the strip given the
        // same elements, before layout.
        strip.setPager(pager)
        pager.adapter = pages
        strip.setElements(pages)
        layOut(activity.window.decorView)
        val titles = ((strip as ViewGroup).getChildAt(0) as LinearLayout)
        val selected = activity.getColor(R.color.carousel_title_selected)
        val unselected = activity.resources.getColor(R.color.style_guide_gray, null)

        // A tapped title moves the pager at once; the tapped title turns selected and the others
        // stay gray.
        titles.getChildAt(2).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(selected, (titles.getChildAt(2) as TextView).currentTextColor)
        assertEquals(unselected, (titles.getChildAt(0) as TextView).currentTextColor)

        // A rightward drag from x=200 to 900 within 30 ms moves back one page, from 2 to 1.
        touch(pager, MotionEvent.ACTION_DOWN, 200f, 0)
        touch(pager, MotionEvent.ACTION_MOVE, 500f, 10)
        touch(pager, MotionEvent.ACTION_MOVE, 900f, 20)
        touch(pager, MotionEvent.ACTION_UP, 900f, 30)
        assertEquals(1, pager.currentItem)
        assertEquals(selected, (titles.getChildAt(1) as TextView).currentTextColor)

        // A locked carousel (onboarding) does not page on a swipe.
        pager.setScrollEnabled(false)
        touch(pager, MotionEvent.ACTION_DOWN, 200f, 40)
        touch(pager, MotionEvent.ACTION_MOVE, 900f, 50)
        touch(pager, MotionEvent.ACTION_UP, 900f, 60)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun coverCardShowsTheFavoritesItemsFromTheServerInTwoUpLayout() {
        val section = Section("sid/topic/technology", "topic", null, "flipboard", null, false)
        // fetchNew returns before the feed arrives, so the items are awaited.
        section.fetchNew()
        AccountHelperTest.await { section.items.isNotEmpty() }
        // The feed names the section, so the title strip can show it.
        assertEquals("Technology", section.displayTitle)

        // The flag is set to 2 for a two-up cover and reset to null in finally, so other tests
        // keep the default cover.
        ExperimentFlags.numberOfItemsOnHomeCarouselCover = 2
        try {
            val cover = createSectionCover(activity, FlipView(activity), section)
            layOut(cover)
            // The first item fills the cover title and the second the two-up slot; the divider
            // shows and the three-up holder stays gone.
            assertEquals("A lighter laptop for the road", cover.findViewById<TextView>(R.id.cover_article_title).text.toString())
            assertEquals("Why phones keep getting taller", cover.findViewById<TextView>(R.id.two_up_article_title_2).text.toString())
            assertEquals(View.VISIBLE, cover.findViewById<View>(R.id.two_up_layout_divider).visibility)
            assertEquals(View.GONE, cover.findViewById<View>(R.id.three_up_article_holder).visibility)
        } finally {
            ExperimentFlags.numberOfItemsOnHomeCarouselCover = null
        }
    }

    @Test
    fun aRefreshFetchesOnlySectionsOlderThanTheRefreshInterval() {
        val section = Section("sid/topic/science", "topic", null, "flipboard", null, false)
        // A section never fetched is stale, however short the time since boot.
        assertTrue(UpdateContentFilter.call(section))

        section.fetchNew()
        // A timestamp above 0 marks a finished fetch; right after it the section is fresh.
        AccountHelperTest.await { section.timestamp > 0 }
        assertFalse(UpdateContentFilter.call(section))

        // One minute past the interval makes the same section stale again.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMinutes(ExperimentFlags.contentRefreshIntervalMinutes + 1L))
        assertTrue(UpdateContentFilter.call(section))
    }

    @Test
    fun favoritesComeFromTheUsersDataAndANewOrderIsKeptOnTheServer() {
        AccountHelperTest.signIn("reader@mail.example")
        // trimCache comes before each read, so each observeUserData value comes from a new load.
        UserDataCache.trimCache()
        val sections = UserDataCache.observeUserData().toBlocking().first()
        val ids = sections.map { it.sectionId }
        // Each comes with its title before it is fetched.
        assertEquals(listOf("Technology", "Science", "Weekend Travel"), sections.map { it.title })

        // reorder(0, last) is run with call(). With ids [a, b, c] the reloaded order is [b, c, a]:
        // the first favorite moves to the end and the others keep their order.
        UserDataCache.reorder(0, ids.size - 1).call()
        UserDataCache.trimCache()
        val reloaded = UserDataCache.observeUserData().toBlocking().first().map { it.sectionId }
        assertEquals(ids.drop(1) + ids.first(), reloaded)
    }
}
