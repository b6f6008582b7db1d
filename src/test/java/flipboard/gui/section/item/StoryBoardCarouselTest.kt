/*
 * Builds story-board carousels through SectionViewAdapter.getViewForItem, binds them and lays them
 * out at 1080×1920, then checks the carousel's page count and its page views. The first test mixes
 * a plain post, a post from a muted domain and a post with a span of 2. The second runs an ad's
 * story board through NativeAdHelper.ensureStoryboard first; that call turns the image child into
 * an album and makes the last companion ad the final page.
 */
package flipboard.gui.section.item

import android.view.LayoutInflater
import android.view.View
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.gui.FLTextIntf
import flipboard.gui.section.SectionViewAdapter
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.Customizations
import flipboard.model.CustomizationsRenderHints
import flipboard.model.Customizer
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NativeAdHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A story board, built by the section adapter, pages through its children: each child a page, a
 * multi-page child one page per span over the panning backdrop, muted children left out.
 */
@RunWith(RobolectricTestRunner::class)
class StoryBoardCarouselTest {
    private val context = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private val section = Section("sid/1", null, "One", "flipboard", null, false)

    private fun layOut(view: View) {
        // Exact measure specs give the carousel and its pages a real size before their views are
        // read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** The view that the section's adapter makes for [storyBoard], bound and laid out. */
    private fun carouselOf(storyBoard: FeedItem): StoryBoardCarousel {
        // The area 0, 0, 1, 1 covers the whole page.
        val flags = SectionViewAdapter.ItemViewFlags(SectionPageTemplate.Area(0f, 0f, 1f, 1f), false, false, 0, 1, 0)
        // No parent view is given, and the click and long-click listeners do nothing.
        val holder = SectionViewAdapter.getViewForItem(LayoutInflater.from(context), null, section, storyBoard, flags, View.OnClickListener {}, View.OnLongClickListener { true })
        holder.bindItem(section, storyBoard)
        layOut(holder.view)
        return holder as StoryBoardCarousel
    }

    @Test
    fun storyBoardPagesThroughItsChildren() {
        // The muted post's sourceURL is on this domain, so the carousel leaves it out.
        FlipboardManager.instance.user.mutedSourceDomains.add("muted.example")
        val post = FeedItem("post").apply { title = "First story" }
        val muted = FeedItem("post").apply { title = "Muted"; sourceURL = "http://muted.example/a" }
        val longRead = FeedItem("post").apply {
            title = "Long read"
            text = "Page two"
            customizer = Customizer().apply { customizations = Customizations().apply {
                itemRenderHints = CustomizationsRenderHints(false, true, 2, null, 0, null, null, null, null, null, null, null) } }
        }
        val storyBoard = FeedItem("storyboard").apply { items = listOf(post, muted, longRead) }
        val holder = carouselOf(storyBoard)
        val carousel = holder.carouselView

        // 3 pages: 1 for the first story and 2 for the long read's span of 2; the muted post adds
        // none.
        assertEquals(3, carousel.adapter.count)
        assertEquals("First story", (carousel.getViewAt(0)!!.findViewById<View>(R.id.post_narrow_title) as FLTextIntf).getText().toString())
        // The carousel is moved to its last page and laid out again, so pages 1 and 2 exist when
        // getViewAt is called.
        carousel.currentItem = 2
        layOut(holder.view)
        val pages = listOf(carousel.getViewAt(1), carousel.getViewAt(2))
        // Both pages are OverlayItemViews of the same long-read item, one per span.
        assertTrue(pages.all { it is OverlayItemView && it.item === longRead })
        // lastPosition follows the page just selected.
        assertEquals(2, holder.lastPosition)
    }

    /**
     * The third argument is the span; a non-null galleryTitle names a gallery.
     */
    private fun hints(span: Int, galleryTitle: String?) = Customizer().apply { customizations = Customizations().apply {
        itemRenderHints = CustomizationsRenderHints(false, true, span, null, 0, galleryTitle, null, null, null, null, null, null) } }

    @Test
    fun anAdsStoryBoardFoldsOnlyItsImagesIntoAnAlbumAndEndsWithItsLastCompanionAd() {
        val photo = FeedItem("image").apply { customizer = hints(0, "Trip") }
        val story = FeedItem("post").apply { title = "About the trip"; customizer = hints(0, "Trip") }
        val longRead = FeedItem("post").apply { title = "Long read"; customizer = hints(2, null) }
        // INDEX_LAST_CAROUSEL_ITEM puts the companion ad after every child.
        val companion = CompanionAds().apply { index = CompanionAds.INDEX_LAST_CAROUSEL_ITEM; companion_ad = Ad() }
        val ad = NativeAdHelper.ensureStoryboard(Ad().apply {
            companion_ads = listOf(companion)
            item = FeedItem("storyboard").apply { items = listOf(photo, story, longRead) }
        })
        val storyBoard = ad.item!!.apply { flintAd = ad }
        // The photo became an album; the story, with the same gallery title, stays a post.
        assertEquals(listOf("album", "post", "post"), storyBoard.items!!.map { it.type })

        // The album, the story and the long read's two pages, then the ad.
        val holder = carouselOf(storyBoard)
        val carousel = holder.carouselView
        // 5 pages: the album 1, the story 1, the long read 2 and the ad 1.
        assertEquals(5, carousel.adapter.count)
        carousel.currentItem = 4
        layOut(holder.view)
        // Page 3 is the long read's second page and page 4 the ad.
        assertTrue(carousel.getViewAt(3) is OverlayItemView && carousel.getViewAt(4) is AdItemView)
    }
}
