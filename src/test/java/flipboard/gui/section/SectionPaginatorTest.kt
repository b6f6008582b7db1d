/*
 * Runs SectionPaginator against a section fetched from the server until the section has no more
 * items. paginate() wires the paginator's groups callback and item-event subscription before
 * refreshing the section. It then polls, for up to ten seconds, for the fetch that exhausts the
 * section, and returns the last groups it delivered. The tests check how items are spread across
 * page templates, how many fetches were made, and what an empty section ends with.
 */
package flipboard.gui.section

import android.os.Looper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A section's items from the server stand-in become pages, and reaching the end fetches the next items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
class SectionPaginatorTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        // Ads are disabled so that pages hold only feed items. The ad server URL still points at
        // the same server.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", false).commit()
    }

    private fun paginate(sectionId: String, type: String): List<Group> {
        val section = Section(sectionId, type, null, "flipboard", null, false)
        var groups: List<Group> = emptyList()
        // The callback keeps only the most recent list of groups it is given.
        val paginator = SectionPaginator(section, { groups = it }, false, { null })
        // The view size matches the 360 by 640 screen set in @Config, which decides how many items
        // each template fits.
        paginator.setViewSize(360, 640)
        // entered is set to true before any items arrive.
        paginator.entered = true
        paginator.observeItemEvents(section.itemEventBus.events()).subscribe()
        // Subscribed after the paginator, so this sees the last fetch's end once the paginator has handled it.
        var done = false
        section.itemEventBus.events().subscribe { if (it.message == Section.SectionItemMessage.FETCH_ENDED && section.isExhausted) done = true }
        Section.refresh(section, false)
        // On timeout the loop stops and whatever groups exist are returned, so the assertions then
        // report the failure.
        val end = System.currentTimeMillis() + 10000
        while (!done && System.currentTimeMillis() < end) Thread.sleep(20)
        // Delivers group updates that were posted to the main looper after the last fetch ended.
        shadowOf(Looper.getMainLooper()).idle()
        return groups
    }

    @Test
    fun itemsFillThePagesThatFitAndTheLastPageFetchesMore() {
        val groups = paginate("sid/source/daily-tech-news", "source")

        // Seven items: one on a single page, then three pages of two.
        assertEquals(listOf(listOf("news-1"), listOf("news-2", "news-3"), listOf("news-4", "news-5"), listOf("news-6", "news-7")),
                groups.map { g -> g.items.map { it.id } })
        assertEquals(listOf("Single", "Two-Up", "Two-Up", "Two-Up"), groups.map { it.template.name })
        // Two fetches: the first refresh and one more for the next page of items.
        assertEquals(2, server.count("updateFeed:sid/source/daily-tech-news"))
    }

    @Test
    fun aSectionWithoutItemsEndsWithTheNoContentPage() {
        val groups = paginate("flipboard/user%2F1001", "profile")

        // With no items, the only group is the NO_CONTENT page.
        assertEquals(listOf(Group.Type.NO_CONTENT), groups.map { it.type })
    }
}
