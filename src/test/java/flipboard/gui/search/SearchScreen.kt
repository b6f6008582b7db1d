/*
 * Gives the search tests a shared setup and shared helpers. The constructor points the app's
 * settings at the given base URL and marks the network as connected before any screen is built.
 * openSearch starts the first screen, asks it to open search, and rebuilds the search activity
 * from the intent it recorded. The other helpers read or drive that activity through its view
 * flipper and its text field. The tests read the flipper's children 0, 1 and 2 as suggestions,
 * typed matches and submitted results.
 */
package flipboard.gui.search

import android.app.Activity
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
import flipboard.util.ActivityUtil
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import flipboard.util.AccountHelperTest.Companion.await

/**
 * What the search tests share: the app pointed at a server stand-in at [base], search opened from
 * the app's first screen, and the rows that the screen shows.
 */
abstract class SearchScreen(base: String) {
    val app = RuntimeEnvironment.getApplication()

    init {
        // A superclass init block runs before the subclass's own properties and test methods, so
        // the URL is committed before any activity is created.
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /** The app's first screen, then search opened as the home screen's search button opens it. */
    fun openSearch(): Activity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        ActivityUtil.openSearch(launch, "home")
        // Skips the other recorded starts until it reaches the search intent. If none is left,
        // nextStartedActivity gives null, which ends the sequence, and first throws.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SearchPhoneActivity::class.java.name }
        return Robolectric.buildActivity(SearchPhoneActivity::class.java, started).setup().get()
    }

    fun page(search: Activity) = search.findViewById<ViewFlipper>(R.id.view_search_switcher).displayedChild

    /** The texts the shown page of the flipper shows, row by row. */
    fun shown(search: Activity): List<String> {
        // Runs the posted main-looper tasks so the rows reflect updates that were queued but not
        // yet run.
        shadowOf(Looper.getMainLooper()).idle()
        val flipper = search.findViewById<ViewFlipper>(R.id.view_search_switcher)
        return texts(flipper.getChildAt(flipper.displayedChild))
    }

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is FLStaticTextView -> listOf(v.text.toString())
        // Children are read by position, top first and then left. Rows at top 0 and top 40 come
        // out in that order whatever their child index. A hidden view drops its whole subtree, and
        // empty texts are filtered out after flattening.
        v is ViewGroup -> (0 until v.childCount).map { v.getChildAt(it) }.sortedWith(compareBy({ it.top }, { it.left })).flatMap { texts(it) }
        else -> emptyList()
    }.filter { it.isNotEmpty() }

    /**
     * Depth-first in child order, without sorting. Returns the first visible TextView whose text
     * matches exactly, skipping hidden subtrees.
     */
    fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun tap(search: Activity, text: String) {
        // The !! fails the test with a NullPointerException when no visible view shows the text.
        find(search.findViewById(R.id.view_search_switcher), text)!!.performClick()
    }

    fun field(search: Activity) = search.findViewById<EditText>(R.id.search_edit_text)

    fun submit(search: Activity) {
        // Sends only a key-down Enter to the field.
        field(search).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    fun type(search: Activity, text: String, expected: List<String>) {
        field(search).setText(text)
        // shown idles the looper on each check, so the awaited condition can see updates that were
        // posted after setText.
        await { page(search) == 1 && shown(search) == expected }
    }

}
