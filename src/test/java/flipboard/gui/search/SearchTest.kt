/*
 * Checks the search screen from typing through submitting, including a query with no results and a
 * server in maintenance. Each step waits on the flipper's page index and then compares the visible
 * rows. The companion starts one server for the whole class, so its request counts and maintenance
 * flag carry over from one test to the next.
 */
package flipboard.gui.search

import flipboard.app.R
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The search screen, opened from the app's start, on what the server stand-in finds for each query. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class SearchTest : SearchScreen(base) {
    companion object {
        private val server = FlapServer()
        /**
         * start(0) asks for a free port. The companion is initialised before the superclass
         * constructor receives base.
         */
        private val base = "http://localhost:" + server.start(0)
    }

    @Test
    fun typingShowsTheMatchingSectionsAndClearingGoesBackToTheSuggestions() {
        val search = openSearch()

        // The first row is always the typed query itself, followed by the sections that match it.
        type(search, "sci", listOf("sci", "Science"))
        type(search, "Weekend", listOf("Weekend", "Weekend Travel"))

        field(search).setText("")
        // Emptying the field returns the flipper to the suggestions page, 0.
        await { page(search) == 0 }
    }

    @Test
    fun submittingShowsTheResultsByCategoryWithMoreRows() {
        val search = openSearch()
        type(search, "s", listOf("s", "Science", "Sample Reader", "Cover Stories", "Space", "Daily Tech News", "Picture Desk"))

        submit(search)
        await { page(search) == 2 }
        // Results are grouped under upper-case category headers. The MAGAZINES entry also shows
        // its author line and its story count.
        assertEquals(listOf("SECTIONS", "Daily Tech News", "Technology headlines every morning", "Picture Desk", "Photos, albums and posts from the harbour",
                "MAGAZINES", "Weekend Travel", "by Sample Reader", "Short trips worth taking", "1 story",
                "TOPICS", "Technology", "Science", "More Topics",
                "PEOPLE", "Sample Reader", "Reads about technology and travel"), shown(search))
        // The next search screen suggests it under the recent searches.
        assertEquals(listOf("Recent searches", "Clear", "s"), shown(openSearch()).take(3))
    }

    @Test
    fun noMatchSaysSoAndAFailedRequestShowsTheErrorWhileTheScreenKeepsWorking() {
        val search = openSearch()
        type(search, "zzz", listOf("zzz"))
        submit(search)
        await { page(search) == 2 }
        // The query is repeated in upper case inside the no-results header.
        assertEquals(listOf("NO RESULTS FOR \"ZZZ\""), shown(search))

        // Maintenance makes the search request fail. The screen shows a toast and stays on the
        // typed page, where only the query row remains.
        server.setMaintenance(true)
        type(search, "rocket", listOf("rocket"))
        submit(search)
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.search_failed) }
        assertEquals(listOf("rocket"), shown(search))

        // Turning maintenance off must let the next submit reach the results page again.
        server.setMaintenance(false)
        type(search, "spa", listOf("spa", "Space"))
        submit(search)
        await { page(search) == 2 }
        assertEquals(listOf("TOPICS", "Space"), shown(search))
    }
}
