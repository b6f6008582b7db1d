/*
 * Checks the rows that search shows before anything is typed: recent searches read from the prefs,
 * and trending searches that launching the first screen downloads. Launching also deletes an old
 * cookies file. The test then clears the recent searches, taps a trending row to run a search, and
 * finally feeds the observer a file with no list.
 */
package flipboard.gui.search

import android.widget.EditText
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.TrendingSearchesObserver
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The suggestions that search shows before typing: the recent searches kept in the prefs and the
 * trending searches that the app's first screen loads (with its start-up clean-up).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class TrendingSuggestionsTest : SearchScreen(base) {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    @Test
    fun theFirstScreenLoadsTheTrendingSearchesThatSearchSuggestsBesideTheRecentOnes() {
        // Writes a cookies file in advance, so that its deletion shows the launch clean-up ran.
        val cookies = File(app.filesDir, "cookies").apply { writeText("old") }
        // Recent searches are stored as one JSON array string under this key.
        FlipboardManager.instance.settingsPreferences.edit().putString("recent_search_suggestions", "[\"weekend\",\"\",\"rockets\"]").commit()

        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        await { FlipboardManager.instance.trendingSearches == listOf("Technology", "Science", "Weekend Travel") }
        assertFalse(cookies.exists())
        // Only one download of the trending file per launch.
        assertEquals(1, server.count("file:trendingSearches.json"))

        val search = openSearch()
        assertEquals(0, page(search))
        assertEquals(listOf("Recent searches", "Clear", "weekend", "rockets", "Trending searches", "Technology", "Science", "Weekend Travel"), shown(search))

        tap(search, "Clear")
        assertEquals(listOf("Trending searches", "Technology", "Science", "Weekend Travel"), shown(search))
        // Clear stores an empty string under the key rather than removing it, so the lookup
        // returns "" and not the null default.
        assertEquals("", FlipboardManager.instance.settingsPreferences.getString("recent_search_suggestions", null))

        // A tapped trending row becomes the query, which is submitted straight to the results
        // page.
        tap(search, "Science")
        await { page(search) == 2 }
        assertEquals("TOPICS", shown(search)[0])
        assertEquals("Science", search.findViewById<EditText>(R.id.search_edit_text).text.toString())

        // A file that holds no list clears the old trending searches.
        TrendingSearchesObserver().onFileLoaded("trendingSearches.json", "null".toByteArray(), true)
        // After the "null" payload, trendingSearches is an empty list rather than null.
        assertEquals(emptyList<String>(), FlipboardManager.instance.trendingSearches)
    }
}
