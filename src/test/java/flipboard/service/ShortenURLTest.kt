/*
 * Starts one local FlapServer per test class, points the app's server_baseurl setting at it and
 * marks the network connected, then runs FlapClient's shorten and lengthen calls from an
 * AboutActivity. Each Rx call is turned into a plain value by result, which subscribes, pumps the
 * main looper, and returns the first value or error within ten seconds. One test round-trips an
 * article link and a section link through shortening and lengthening. The other checks that a
 * failed section shortening comes back as an error and leaves an "error" fragment.
 */
package flipboard.service

import android.os.Looper
import flipboard.activities.AboutActivity
import flipboard.io.NetworkManager
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.Observable

/** Shortened links from the server stand-in, and lengthening them back. */
@RunWith(RobolectricTestRunner::class)
class ShortenURLTest {
    /**
     * Shared by every test in the class; port 0 lets the OS choose a free port, and whatever
     * start(0) returns becomes the port in base.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    /**
     * Kotlin runs init blocks and property initializers in textual order, so the setting and
     * connection state are in place before the activity below is built.
     */
    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /** Runs [observable] on the main looper's terms and gives its one value, or its error. */
    private fun <T> result(observable: Observable<T>): Any? {
        // Holds either the emitted value or the Throwable, so callers tell them apart by type or
        // cast.
        var value: Any? = null
        var done = false
        // Both callbacks set done, so an error also ends the wait; an observable that completes
        // without a value leaves done false and the assertion below fails.
        observable.subscribe({ value = it; done = true }, { value = it; done = true })
        val end = System.currentTimeMillis() + 10000
        while (!done && System.currentTimeMillis() < end) {
            // Runs work posted to the main thread, where results may be delivered; the sleep gives
            // the server and background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done)
        return value
    }

    @Test
    fun aShortenedLinkLengthensBackToTheOriginal() {
        val article = "$base/articles/tech-1"
        val short = result(FlapClient.shortenURL(activity, article)) as flipboard.model.flapresponse.ShortenURLResponse
        assertTrue(short.success)
        assertTrue(short.result.startsWith("$base/s/"))
        // shortenURL also puts the short link into the activity's intent under this extra.
        assertEquals(short.result, activity.intent.getStringExtra("flipboard.extra.reference.link"))
        assertEquals(article, (result(FlapClient.lengthenURL(short.result)) as flipboard.model.LengthenURLResponse).result)

        @Suppress("UNCHECKED_CAST")
        val section = result(FlapClient.shortenSection(activity, "sid/topic/technology", "Technology", null, true)) as android.util.Pair<String, String>
        // The section id's slashes come back percent-encoded: "sid/topic/technology" becomes
        // "sid%2Ftopic%2Ftechnology".
        assertEquals("$base/section/sid%2Ftopic%2Ftechnology", section.second)
        assertEquals(section.second + "?event=inviteToContribute", (result(FlapClient.lengthenURL(section.first)) as flipboard.model.LengthenURLResponse).result)
        // An unknown short code comes back as a response with success false, not as an error.
        assertFalse((result(FlapClient.lengthenURL("$base/s/zzz")) as flipboard.model.LengthenURLResponse).success)
    }

    @Test
    fun aFailedSectionShorteningShowsTheErrorDialog() {
        // result returns the Throwable instead of throwing it, so the error can be checked by
        // type.
        assertTrue(result(FlapClient.shortenSection(activity, "sid/nowhere", "Nowhere", null, false)) is RuntimeException)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("error"))
    }
}
