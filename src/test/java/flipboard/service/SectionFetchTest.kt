/*
 * Fetches a section's items from the local server through Section and checks paging by pageKey,
 * the FETCH messages on its item event bus, and that a shown SectionPage reports its items as
 * read. The server answers with seven items, four on the first page and three on the second.
 */
package flipboard.service

import flipboard.app.FlipboardApplication
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPage
import flipboard.gui.section.SectionPageTemplates
import flipboard.stubs.server.FlapServer
import flipboard.util.FlipboardUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A section's items come page by page from the server stand-in, and seen items are marked read there. */
@RunWith(RobolectricTestRunner::class)
class SectionFetchTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base).commit()
    }

    private fun waitUntil(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 s and then returns either way; the asserts that follow
        // tell whether the condition was met.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun pagesFollowThePageKeyUntilTheSectionIsExhausted() {
        val section = Section("sid/source/daily-tech-news", "source", "Daily Tech News", "flipboard", null, false)
        val messages = mutableListOf<Section.SectionItemMessage>()
        section.itemEventBus.events().subscribe { messages.add(it.message) }

        section.fetchNew()
        waitUntil { messages.lastOrNull() == Section.SectionItemMessage.FETCH_ENDED }
        assertEquals(listOf("news-1", "news-2", "news-3", "news-4"), section.items.map { it.id })
        // The key for the next page is kept on the section.
        assertEquals("4", section.pageKey)
        assertFalse(section.isExhausted)

        messages.clear()
        Section.loadNextPage(section, true)
        waitUntil { messages.lastOrNull() == Section.SectionItemMessage.FETCH_ENDED }
        // The bus tells of the start first and of the end last.
        assertEquals(Section.SectionItemMessage.FETCH_TRIGGERED, messages.first())
        // 3 more on the second page: 7 in all, and the section is exhausted.
        assertEquals(7, section.items.size)
        assertTrue(section.isExhausted)

        // A refresh starts again from the first page.
        Section.refresh(section, false)
        // Back to 4 items: the refresh drops the second page rather than adding to it.
        waitUntil { !section.updating.get() && section.items.size == 4 }
        assertEquals(4, section.items.size)
        assertFalse(section.isExhausted)
    }

    @Test
    fun aShownPageMarksItsItemsReadOnTheServer() {
        val section = Section("sid/source/daily-tech-news", "source", "Daily Tech News", "flipboard", null, false)
        section.fetchNew()
        waitUntil { section.items.size == 4 && !section.updating.get() }

        val manager = FlipboardManager.instance
        // A page of the first two items on the second template for a 320 by 480 screen.
        val group = Group(section, SectionPageTemplates.templatesForSize(320, 480)[1], section.items.take(2), Group.Type.REGULAR)
        val page = SectionPage(FlipboardApplication.instance, group, section, null, "test")
        FlipboardUtil.setPageShown(page, true)
        // Waits until both reads reach the server, marking has stopped and unreadItems is empty.
        waitUntil { server.count("read:news-2") > 0 && !manager.markingAsReadFlag.get() && manager.unreadItems.isEmpty() }
        // Each item is reported once.
        assertEquals(1, server.count("read:news-1"))
        assertEquals(1, server.count("read:news-2"))
        assertTrue(manager.unreadItems.isEmpty())
    }
}
