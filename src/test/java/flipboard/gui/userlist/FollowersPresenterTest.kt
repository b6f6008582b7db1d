/*
 * Tests the followers list that FollowersPresenter builds, against a local FlapServer. Each test
 * makes a fresh activity holding the presenter's content view, then polls the main looper until
 * the expected rows or the empty state show. Rows are read from the RecyclerView's attached
 * children only.
 */
package flipboard.gui.userlist

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The followers list of a user, paged from the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FollowersPresenterTest {
    /**
     * One server for the whole class, started on a free port; start(0) returns the port that forms
     * the base url.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    /**
     * Runs for each test instance, so the server url is committed to settings before any show call
     * builds a presenter.
     */
    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private fun show(userId: String): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FollowersPresenter(activity, userId, "Sample Reader").contentView
        activity.setContentView(view)
        return view
    }

    /**
     * Polls for up to 10 s, running due main-looper tasks and then sleeping 20 ms each round; on
     * timeout the assertion fails with state() as its message, for example the rows seen so far.
     */
    private fun await(state: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(state().toString(), done())
    }

    /**
     * Only attached children are read, so rows scrolled out of the list are absent; a row with
     * neither text view counts as "loading".
     */
    private fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        (row.findViewById<TextView?>(R.id.item_name) ?: row.findViewById<TextView?>(R.id.topic_profiles_section_title))?.text?.toString() ?: "loading"
    }

    @Test
    fun followersShowPageByPageAndATapOpensTheProfile() {
        val list = show("1001").findViewById<RecyclerView>(R.id.recyclerView)
        // Only the first five are compared, because more rows may already be attached below them.
        await({ rows(list) }) { rows(list).take(5) == listOf("Another Reader", "Ana Costa", "Ben Okafor", "Chen Wei", "Dara Walsh") }
        assertEquals("Trains, maps and coffee", list.getChildAt(0).findViewById<TextView>(R.id.item_description).text.toString())
        assertEquals(View.GONE, list.getChildAt(4).findViewById<View>(R.id.item_description).visibility)

        list.getChildAt(1).performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The user id's slash is url-encoded as %2F inside the section id.
        assertEquals("flipboard/user%2F2003", opened.getStringExtra("extra_section_id"))
        assertEquals("followers_list", opened.getStringExtra("extra_nav_from"))

        // At the end of the list the loading row shows and asks for the next page, the last one: it
        // ends with the count of those who follow only the user's magazines.
        list.scrollToPosition(5)
        await({ rows(list) }) { rows(list) == listOf("Eli Navarro", "Fatima Idris", "Sample Reader has 3 followers") }
    }

    @Test
    fun aUserWithoutFollowersGetsTheEmptyState() {
        val view = show("2003")
        val empty = view.findViewById<View>(R.id.followers_list_empty_state_container)
        // The empty state shows only once the server's answer is handled, so it is awaited rather
        // than asserted at once.
        await { empty.visibility == View.VISIBLE }
        assertEquals("No followers yet", view.findViewById<TextView>(R.id.contentStateTitle).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.recyclerView).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.contentStateButton).visibility)
    }
}
