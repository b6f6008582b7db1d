/*
 * Signs in a seeded user whose Twitter section answers as expired, opens the home carousel and
 * follows the sign-in dialog: shown once while pending, shown again after a cancel, and on confirm
 * handing off to ServiceLoginActivity and then Twitter's sign-in screen. The activity results are
 * handed back by hand with receiveResult, in order, from the innermost screen outward. A cancelled
 * sign-in must leave the same Account object in place and dialogPending cleared.
 */
package flipboard.service

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.NetworkManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.OnboardingTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The seed's social reader's Twitter sign-in has expired: its section's update asks once to sign in again. */
@RunWith(RobolectricTestRunner::class)
class ReloginTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
        private const val TWITTER = "auth/twitter/home"
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).putString("adserver_baseurl", base)
                .putBoolean("enable_ads", false).putBoolean("firstLaunch", false).commit()
        NetworkManager.updateConnectionState(true, false, true)
        OnboardingTracker.onboardingState = 3
    }

    /**
     * ShadowDialog keeps every dialog ever shown, so only AlertDialogs still showing count.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing && it is AlertDialog }

    @Test
    fun theExpiredSectionAsksOnceAndACancelledSignInLeavesTheAccount() {
        AccountHelperTest.signIn("social_reader")
        val manager = FlipboardManager.instance
        // Kept to check at the end, by identity, that the failed sign-in did not replace it.
        val account = manager.user.getAccount("twitter")
        // So the relogin failed message is logged and can be found in ShadowLog under the flip
        // tag.
        FlipboardManager.log.enabled = true
        // The carousel updates the reader's sections, Twitter among them.
        val screen = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        await { shownDialogs().size == 1 && manager.dialogPending }

        // Another update while the dialog is up asks nothing more.
        val fetches = server.count("updateFeed:$TWITTER")
        manager.user.findSection(TWITTER)!!.fetchNew(true)
        // Waits for the update's request and its end, then idles the main looper so any second
        // dialog would be on screen before counting.
        await { server.count("updateFeed:$TWITTER") == fetches + 1 && !manager.user.findSection(TWITTER)!!.updating.get() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shownDialogs().size)

        // Cancel clears the pending flag; the next update asks again.
        shownDialogs()[0].cancel()
        await { !manager.dialogPending && shownDialogs().isEmpty() }
        manager.user.findSection(TWITTER)!!.fetchNew(true)
        await { shownDialogs().size == 1 }

        // Signing in again opens ServiceLoginActivity; Twitter's stand-in cancels.
        (shownDialogs()[0] as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ServiceLoginActivity::class.java.name, started.intent.component!!.className)
        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, started.intent).setup().get()
        val twitter = shadowOf(login).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val standIn = Robolectric.buildActivity(Class.forName(twitter.intent.component!!.className) as Class<Activity>, twitter.intent).setup().get()
        // Each result is relayed one step back: sign-in screen to login, then login to carousel.
        shadowOf(login).receiveResult(twitter.intent, shadowOf(standIn).resultCode, null)
        await { login.isFinishing }
        shadowOf(screen).receiveResult(started.intent, shadowOf(login).resultCode, null)

        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).resultCode)
        assertTrue(ShadowLog.getLogsForTag("flip").any { it.msg.contains("relogin failed: twitter") })
        assertSame(account, manager.user.getAccount("twitter"))
        assertFalse(manager.dialogPending)
    }
}
