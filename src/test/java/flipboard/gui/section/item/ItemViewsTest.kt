/*
 * Renders a section's pages from a local FlapServer through SectionViewPresenter and checks the
 * item views built for posts, images, albums and statuses on a phone configuration and, in one
 * test, a tablet one. open() fetches the whole section before the presenter is created, so
 * pagination works from all the items. itemView() then waits for the item's page, flips to it and
 * searches that page's tree for the holder bound to the item. Two tests inflate wrapper views
 * directly and bind hand-made FeedItems without a server.
 */
package flipboard.gui.section.item

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.AboutActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.SectionPage
import flipboard.gui.section.SectionViewPresenter
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The item views of a section's pages from the server stand-in (posts, images, albums, statuses, on
 * a phone and on a tablet); a wrapper shows the item it refers to through its child.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class ItemViewsTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
        /**
         * Section id used by three of the tests.
         */
        private const val DESK = "sid/source/picture-desk"
    }

    init {
        // Ads are disabled, and the ad server URL also points at base, so any ad request goes to
        // the local server too.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", false).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val context = FlipboardApplication.instance
    /**
     * A plain section for the tests that bind items by hand; it is never fetched.
     */
    private val section = Section("sid/1", null, "One", "flipboard", null, false)

    /**
     * The link text view is read through FLTextIntf, the type these views expose for it.
     */
    private fun titleOf(view: View) = (view.findViewById<View>(R.id.row_item_section_link_text) as FLTextIntf).getText().toString()

    /**
     * Shows the section's pages as the home carousel does ([showHeader] false) or a section screen;
     * its items are fetched first, so the pages are made from all of them at once.
     */
    private fun open(sectionId: String, showHeader: Boolean): SectionViewPresenter {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val section = Section(sectionId, "source", null, "flipboard", null, false)
        // Waiting until the section is exhausted and no longer updating means every batch of items
        // has loaded, not only the first.
        Section.refresh(section, false)
        await { section.isExhausted && !section.updating.get() }
        val presenter = SectionViewPresenter("home_carousel", true, section, null, showHeader, false, false, null) { activity }
        presenter.onCreate()
        activity.setContentView(presenter.contentView)
        return presenter
    }

    /** The view that shows the item [id], on its page (flipped to), once laid out. */
    private fun <T : View> itemView(presenter: SectionViewPresenter, id: String): T {
        // Pages are grouped after the items arrive, so the test waits until some group holds the
        // item.
        await { presenter.paginator.groups.any { g -> g.items.any { it.id == id } } }
        // The index of the first group that holds the item is the page flipped to.
        presenter.flipView.setCurrentItem(presenter.paginator.groups.indexOfFirst { g -> g.items.any { it.id == id } }, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Depth-first search that returns the first SectionViewHolder bound to id; when wrappers
        // nest holders, the outermost match is returned.
        fun find(v: View): View? = if ((v as? SectionViewHolder)?.getItem()?.id == id) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        val view = find(presenter.flipView.currentView)!!
        // Layout can lag behind the flip; a non-zero width means the sizes read below are real.
        await { view.width > 0 }
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    /**
     * Counts only direct children that are visible, laid-out media views; hidden or zero-height
     * ones and nested ones are left out.
     */
    private fun images(view: ViewGroup): List<View> = (0 until view.childCount).map { view.getChildAt(it) }
            .filter { it is FLMediaView && it.visibility == View.VISIBLE && it.height > 0 }

    @Test
    fun aPostOnAPhoneShowsItsImageTitleExcerptAndPublisherFullBleedOrAsAGallery() {
        val desk = open(DESK, true)
        val post = itemView<PostItemPhone>(desk, "desk-1")
        assertEquals(listOf("The ferry gets a new roof", "Solar panels cover the top deck.", "Harbour Post"), texts(post))
        val image = post.findViewById<View>(R.id.post_narrow_image)
        assertEquals(listOf(image), images(post))
        // The image sits wholly above the title.
        assertTrue(image.bottom <= post.findViewById<View>(R.id.post_narrow_title).top)

        // A post alone on a page without a header, its image the page's shape: the image lies across the page.
        val light = open("sid/source/morning-light", false)
        val fullBleed = itemView<PostItemPhone>(light, "light-1")
        val page = light.flipView.currentView as SectionPage
        assertTrue(page.isFullBleed)
        val lightImage = fullBleed.findViewById<View>(R.id.post_narrow_image)
        // Full bleed: the image is as wide as the page and as tall as the post.
        assertEquals(listOf(page.width, fullBleed.height), listOf(lightImage.width, lightImage.height))
        assertEquals(listOf("Sunrise over the bay", "Taken at six from the hill.", "Morning Light"), texts(fullBleed))

        // A post of 12 images or more alone on its page shows them all.
        val gallery = itemView<PostItemPhone>(desk, "desk-7")
        // The gallery's images are added asynchronously, so their number is awaited rather than
        // asserted at once.
        await { images(gallery).size == 13 }
    }

    @Test
    fun anImageAnAlbumAndAStatusShowTheirContent() {
        val desk = open(DESK, true)
        val image = itemView<ImageItemViewPhone>(desk, "desk-3")
        assertEquals(listOf("Boats at first light", "Mia Lund"), texts(image))
        assertEquals(1, images(image).size)
        val album = itemView<AlbumItemView>(desk, "desk-4")
        assertEquals(listOf("Lighthouses of the coast", "Harbour Post"), texts(album))
        // The album shows three image views.
        assertEquals(3, images(album).size)

        val status = itemView<StatusItemView>(desk, "desk-5")
        assertEquals(listOf("Fog this morning: ferries run late.", "Harbour Master"), texts(status))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletAPostShowsTheSameThroughPostItemTablet() {
        val desk = open(DESK, true)
        val post = itemView<PostItemTablet>(desk, "desk-1")
        assertEquals(listOf("The ferry gets a new roof", "Solar panels cover the top deck.", "Harbour Post"), texts(post))
        assertEquals(1, images(post).size)
    }

    @Test
    fun wrappersShowTheReferredItem() {
        val inflater = LayoutInflater.from(context)
        val numbered = inflater.inflate(R.layout.item_post_enumerated, null, false) as PostItemEnumeratedView
        // Number 2 is shown as "3.", so the index set here is one below the number displayed.
        numbered.setNumber(2)
        numbered.bindItem(section, FeedItem().apply { title = "Third" })
        assertEquals("3. Third", titleOf(numbered))

        val activity = inflater.inflate(R.layout.item_activity, null, false) as ActivityItemView
        // The child view is made with the wrapper as its parent and then set as the wrapper's
        // child.
        val child = GenericSectionItemView(context, activity)
        activity.setChildView(child)
        // Binding the wrapper passes refersTo to the child, so the child shows "The story" rather
        // than "liked", and the wrapper's first child hides its link text.
        activity.bindItem(section, FeedItem().apply { title = "liked"; refersTo = FeedItem().apply { title = "The story" } })
        assertEquals("The story", titleOf(child))
        assertEquals(View.GONE, activity.getChildAt(0).findViewById<View>(R.id.row_item_section_link_text).visibility)
    }

    @Test
    fun aBigCaptionBoundBeforeItsLayoutAndTooShortForItsCaptionGivesTheCaptionNoHeight() {
        // The caption is bound before it is ever measured or laid out.
        val caption = LayoutInflater.from(context).inflate(R.layout.item_big_caption, null, false) as BigCaptionItemView
        caption.setChildView(GenericSectionItemView(context, caption))
        caption.bindItem(section, FeedItem("post").apply {
            title = "The story"
            captionItem = FeedItem("status").apply { plainText = "Worth reading on the train"; authorDisplayName = "Mia Lund" }
        })
        // 60 px hold the 40 px avatar and the author's line, but not the tab's 16 dp as well.
        caption.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        // The caption gets no height rather than squeezing into the 60 px.
        assertEquals(0, caption.captionView.measuredHeight)
    }
}
