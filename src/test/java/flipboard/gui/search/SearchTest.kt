package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.FLStaticTextView
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.service.TrendingSearchesObserver
import flipboard.stubs.server.FlapServer
import flipboard.util.ActivityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The search screen, opened from the app's start, on what the server stand-in finds for each query. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class SearchTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val app = RuntimeEnvironment.getApplication()

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done())
    }

    /** The app's first screen, then search opened as the home screen's search button opens it. */
    private fun openSearch(): Activity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        await { FlipboardManager.instance.knownIds.isNotEmpty() }
        ActivityUtil.openSearch(launch, "home")
        val started = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SearchPhoneActivity::class.java.name }
        return Robolectric.buildActivity(SearchPhoneActivity::class.java, started).setup().get()
    }

    private fun page(search: Activity) = search.findViewById<ViewFlipper>(R.id.view_search_switcher).displayedChild

    /** The texts the shown page of the flipper shows, row by row. */
    private fun shown(search: Activity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val flipper = search.findViewById<ViewFlipper>(R.id.view_search_switcher)
        return texts(flipper.getChildAt(flipper.displayedChild))
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is FLStaticTextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).map { v.getChildAt(it) }.sortedWith(compareBy({ it.top }, { it.left })).flatMap { texts(it) }
        else -> emptyList()
    }.filter { it.isNotEmpty() }

    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun tap(search: Activity, text: String) {
        find(search.findViewById(R.id.view_search_switcher), text)!!.performClick()
    }

    private fun field(search: Activity) = search.findViewById<EditText>(R.id.search_edit_text)

    private fun submit(search: Activity) {
        field(search).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun type(search: Activity, text: String, expected: List<String>) {
        field(search).setText(text)
        await { page(search) == 1 && shown(search) == expected }
    }

    @Test
    fun trendingSearchesLoadWhenTheFirstScreenOpensAndTheCookiesGo() {
        val cookies = File(app.filesDir, "cookies").apply { writeText("old") }
        val fetched = server.count("file:trendingSearches.json")

        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        await { FlipboardManager.instance.knownIds == listOf("Technology", "Science", "Weekend Travel") }
        assertFalse(cookies.exists())
        assertEquals(fetched + 1, server.count("file:trendingSearches.json"))

        // A file that holds no list clears the old trending searches.
        TrendingSearchesObserver().onFileLoaded("trendingSearches.json", "null".toByteArray(), true)
        assertEquals(emptyList<String>(), FlipboardManager.instance.knownIds)
    }

    @Test
    fun suggestionsShowRecentAndTrendingSearchesClearEmptiesRecentAndATapSearches() {
        FlipboardManager.instance.settingsPreferences.edit().putString("recent_search_suggestions", "[\"weekend\",\"\",\"rockets\"]").commit()
        val search = openSearch()

        assertEquals(0, page(search))
        assertEquals(listOf("Recent searches", "Clear", "weekend", "rockets", "Trending searches", "Technology", "Science", "Weekend Travel"), shown(search))

        tap(search, "Clear")
        assertEquals(listOf("Trending searches", "Technology", "Science", "Weekend Travel"), shown(search))
        assertEquals("", FlipboardManager.instance.settingsPreferences.getString("recent_search_suggestions", null))

        tap(search, "Science")
        await { page(search) == 2 }
        assertEquals("TOPICS", shown(search)[0])
        assertEquals("Science", field(search).text.toString())
    }

    @Test
    fun typingShowsTheMatchingSectionsAndClearingGoesBackToTheSuggestions() {
        val search = openSearch()

        type(search, "sci", listOf("sci", "Science"))
        type(search, "Tech", listOf("Tech", "Technology", "Daily Tech News"))

        field(search).setText("")
        await { page(search) == 0 }
        assertEquals(listOf("Trending searches", "Technology", "Science", "Weekend Travel"), shown(search))
    }

    @Test
    fun submittingShowsTheResultsByCategoryWithMoreRows() {
        val search = openSearch()
        type(search, "s", listOf("s", "Science", "Sample Reader", "Cover Stories", "Space", "Daily Tech News"))

        submit(search)
        await { page(search) == 2 }
        assertEquals(listOf("SECTIONS", "Daily Tech News", "Technology headlines every morning",
                "MAGAZINES", "Weekend Travel", "by Sample Reader", "Short trips worth taking", "1 story",
                "TOPICS", "Technology", "Science", "More Topics",
                "PEOPLE", "Sample Reader", "Reads about technology and travel"), shown(search))
    }

    @Test
    fun noMatchSaysSoAndAFailedRequestShowsTheErrorWhileTheScreenKeepsWorking() {
        val search = openSearch()
        type(search, "zzz", listOf("zzz"))
        submit(search)
        await { page(search) == 2 }
        assertEquals(listOf("NO RESULTS FOR \"ZZZ\""), shown(search))

        server.setMaintenance(true)
        type(search, "rocket", listOf("rocket"))
        submit(search)
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.search_failed) }
        assertEquals(listOf("rocket"), shown(search))

        server.setMaintenance(false)
        type(search, "spa", listOf("spa", "Space"))
        submit(search)
        await { page(search) == 2 }
        assertEquals(listOf("TOPICS", "Space"), shown(search))
    }
}
