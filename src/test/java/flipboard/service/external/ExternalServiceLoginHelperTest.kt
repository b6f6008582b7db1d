/*
 * Builds a FlipboardActivity and an ExternalServiceLoginHelper whose listener records each
 * callback as a string in outcomes. signIn drives one round trip: the helper starts a screen for
 * result, the test builds that screen from the recorded intent, feeds its result back through
 * onActivityResult, idles the main looper and pops the newest outcome. The first test checks the
 * init calls and each service's outcome. The second goes offline and reads the usage manager's
 * cached events by reflection to check the logged failure.
 */
package flipboard.service.external

import android.app.Activity
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.toolbox.usage.UsageManager
import flipboard.usage.FlipboardUsageManager
import flipboard.util.AccountHelper
import flipboard.util.AccountHelper.SignInMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Sign-in with another service: each goes to its stand-in, whose answer the helper hands to the listener. */
@RunWith(RobolectricTestRunner::class)
class ExternalServiceLoginHelperTest {
    private val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    /**
     * Outcomes are appended in callback order; signIn removes only the newest, so a missing
     * callback makes removeAt throw on an empty list.
     */
    private val outcomes = ArrayList<String>()
    private val listener = object : ExternalServiceLoginResultListener {
        override fun onLoginSucceeded(service: String, token: String, accountInfo: Map<String, String>?) {
            outcomes.add("succeeded $service")
        }

        override fun onLoginFailed(service: String, message: String?, errorType: String?) {
            outcomes.add("failed $service $errorType")
        }

        override fun onLoginCancelled(signInMethod: SignInMethod) {
            outcomes.add("cancelled $signInMethod")
        }
    }
    private val helper = ExternalServiceLoginHelper(activity, false, listener)

    /**
     * Runs after the property initializers above, so the helper already exists when the connection
     * state is set.
     */
    init {
        NetworkManager.updateConnectionState(true, false, true)
    }

    /** Signs in with [method], runs the stand-in screen it starts and hands its answer back. */
    private fun signIn(method: SignInMethod): String {
        helper.signIn(method, true, false, "firstlaunch")
        // The request code recorded here is the one onActivityResult must be given back so the
        // helper matches it to its own request.
        val started = shadowOf(activity).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup().get()
        helper.onActivityResult(started.requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Lets callbacks posted to the main thread reach the listener before the newest outcome is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return outcomes.removeAt(outcomes.size - 1)
    }

    @Test
    fun eachServiceGoesToItsStandInWhichCancels() {
        // The && chain stops at the first init that returns false, so later services are set up
        // only if earlier ones succeed.
        assert(helper.initGoogle(9001, null) && helper.initFacebook() && helper.initTwitter() && helper.initAccountKit(true, 9002))
        // Samsung is offered only to a link-only helper, and only with the Samsung account app.
        assertFalse(helper.initSamsung())
        assertFalse(ExternalServiceLoginHelper(activity, true, listener).initSamsung())

        assertEquals("cancelled google", signIn(SignInMethod.google))
        assertEquals("cancelled facebook", signIn(SignInMethod.facebook))
        assertEquals("cancelled facebookaccountkit", signIn(SignInMethod.facebookaccountkit))
        // Twitter reports a cancelled authorization as its failure.
        assertEquals("failed twitter Authorize failed.", signIn(SignInMethod.twitter))
    }

    @Test
    fun offlineTheNoNetworkFailureIsRecorded() {
        // Google is set up before going offline, so only the network state can keep the sign-in
        // screen from starting.
        helper.initGoogle(9001, null)
        NetworkManager.updateConnectionState(false, true, false)

        // The usage manager's queue, kept while offline. Its lock is held so that an upload that began online can't take the events before they are read.
        val queue = UsageManager::class.java.getDeclaredField("cacheFile").apply { isAccessible = true }.get(FlipboardUsageManager) as File
        val events = synchronized(UsageManager::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(FlipboardUsageManager)) {
            helper.signIn(SignInMethod.google, true, false, "firstlaunch")
            // readValues parses the whole cache file, so earlier queued events may come first;
            // only the last two are checked.
            queue.inputStream().use { FlipboardUsageManager.readValues(it) }
        }

        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(activity.getString(R.string.load_web_page_no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val failure = events.last()
        assertEquals("display_error", failure.event_action?.name)
        // Values are stringified so the map compares equal whatever types event_data stores.
        assertEquals(mapOf("type" to "no_network", "target_id" to "google", "nav_from" to "signin"), failure.event_data.mapValues { it.value.toString() })
        // The tap is logged before the failure, as the second-to-last event.
        assertEquals("tap_action", events[events.size - 2].event_action?.name)
    }
}
