/*
 * Robolectric tests of AccountLoginActivity against a local FlapServer. The screen is started
 * through ActivityUtil.openLoginForResult as the app starts it, then built from the intent that
 * call started. One test signs in with a wrong and then a right password; the other taps another
 * service's button and checks which activity it starts.
 */
package flipboard.activities

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.ActivityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sign-in screen, as the app opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    /**
     * Runs before each test: the API base URL points at the server, and the network manager gets
     * the connection state these tests use for being online.
     */
    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /** Opens the sign-in screen the way the app does, from [from]. */
    private fun openLogin(): AccountLoginActivity {
        // A plain activity to start from; the login screen is then built from the intent it
        // started, after checking that request code 7 came through.
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        ActivityUtil.openLoginForResult(from, 7)
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        return Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
    }

    private fun AccountLoginActivity.type(id: Int, text: String) = (findViewById(id) as EditText).setText(text)

    @Test
    fun signInWithThePasswordOrSeeTheError() {
        val screen = openLogin()
        screen.type(R.id.account_login_username, "sample_reader")
        screen.type(R.id.account_login_password, "wrong-pass")
        screen.findViewById<Button>(R.id.account_login_submit).performClick()
        val error = screen.findViewById(R.id.account_login_error) as TextView
        // A wrong password leaves the screen open with an error text; await from AccountHelperTest
        // waits until the text is set.
        await { error.text.isNotEmpty() }
        assertFalse(screen.isFinishing)

        screen.type(R.id.account_login_password, "reader-pass")
        screen.findViewById<Button>(R.id.account_login_submit).performClick()
        // The right password finishes the screen with RESULT_OK, and the signed-in user's uid is
        // no longer "0".
        await { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertNotEquals("0", FlipboardManager.instance.user.uid)
    }

    @Test
    fun anotherServiceGoesToItsStandIn() {
        val screen = openLogin()
        val services = screen.findViewById(R.id.account_login_services) as LinearLayout
        // Picks the service button whose label is "google" among the children of the services row.
        val google = (0 until services.childCount).map { services.getChildAt(it) as Button }.first { it.text == "google" }
        google.performClick()
        // The tap starts the Google sign-in activity for a result instead of signing in through
        // the server.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
    }
}
