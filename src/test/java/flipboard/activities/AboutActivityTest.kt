/*
 * Robolectric tests of AboutActivity against a local FlapServer, with the server's base URL
 * written into the settings before each test. They check the text the screen shows, the pages its
 * links open, and the swipe sequence that opens a further link. Each started activity is read back
 * from the application's shadow, and reading it takes it off the list, so each assertion sees only
 * what the last action started.
 */
package flipboard.activities

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.getConfigSetting
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The About screen, opened by name as the start command does, with the server stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    /**
     * One server per test class, started on a free port; the base URL is built from the port that
     * start(0) returns, and all tests share it.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, since JUnit builds a new instance for each one; both the API base URL
     * and the ad server base URL point at the local server.
     */
    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base).commit()
    }

    private fun open() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun text(about: AboutActivity, id: Int) = about.findViewById<TextView>(id).text.toString()

    /**
     * Null when nothing was started since the last read; otherwise the data URL of the next
     * started activity.
     */
    private fun opened(): String? = shadowOf(app).nextStartedActivity?.dataString

    @Test
    fun showsVersionCopyrightBuildAndDeviceButNotTheUser() {
        val about = open()

        assertEquals(about.getString(2131428366) + " 4.0.8", text(about, R.id.version))
        assertEquals(about.getString(2131427432), text(about, R.id.copyright))
        assertTrue(text(about, R.id.builddate).endsWith(", 4165, release"))
        assertEquals(FlipboardManager.instance.udid, text(about, R.id.udid))
        assertEquals(View.GONE, about.findViewById<View>(R.id.userid).visibility)
    }

    @Test
    fun linksOpenTheirPagesAndAMissingOneNothing() {
        // Waits up to 10 s for the config to hold the terms URL, so the links have something to
        // open when the screen is built.
        val end = System.currentTimeMillis() + 10000
        while (getConfigSetting().TermsOfUseURLString == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        val about = open()

        about.findViewById<View>(R.id.terms_of_use).performClick()
        assertEquals("$base/v1/static/terms.html", opened())
        about.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals("$base/v1/static/privacy.html", opened())
        about.findViewById<View>(R.id.licenses).performClick()
        assertEquals("$base/v1/static/licenses.html", opened())

        // With the privacy policy URL removed from the config, the same click starts nothing.
        getConfigSetting().PrivacyPolicyURLString = null
        about.findViewById<View>(R.id.privacy_policy).performClick()
        assertNull(opened())
    }

    /**
     * Sends only a down event at the start point and an up event at the end point 100 ms later,
     * with no moves in between.
     */
    private fun swipe(about: AboutActivity, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        about.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        about.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    @Test
    fun swipeDownThenTwiceRightOpensTheLinkAndOtherSwipesDoNot() {
        val about = open()

        // Three swipes to the right with no swipe down before them open nothing.
        swipe(about, 100f, 100f, 300f, 100f)
        swipe(about, 100f, 100f, 300f, 100f)
        swipe(about, 100f, 100f, 300f, 100f)
        assertNull(opened())

        // A mostly downward swipe, then two swipes to the right, one ending a little below its
        // start and one a little above, open the link.
        swipe(about, 100f, 100f, 110f, 600f)
        swipe(about, 100f, 100f, 300f, 110f)
        swipe(about, 100f, 100f, 300f, 90f)
        assertEquals("http://shortlink.example/about-android", opened())
    }
}
