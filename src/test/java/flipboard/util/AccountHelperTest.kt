/*
 * Starts one FlapServer per class; init points the app's base URL at it and marks the network
 * connected. The companion's await pumps the main looper until a condition holds or ten seconds
 * pass. The companion's signIn logs a seed user in; other test classes import these helpers.
 * Result records the outcome of one AccountHelper call, and run creates one, hands it to the call
 * and waits until it is done. Tests cover account creation and the server's rejections, password
 * sign-in, sign-in failures that leave the user unchanged, and SSO sign-in.
 */
package flipboard.util

import android.os.Looper
import flipboard.abtest.Experiments
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.stubs.server.FlapServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating an account and signing in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountHelperTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)

        /**
         * Idles once more after the loop, so work posted by the callback that met the condition
         * runs before the caller's next assertion.
         */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(done())
        }

        /** Signs [userName] in with the seed's password on the server stand-in the test points at, and waits for it. */
        fun signIn(userName: String) {
            var signedIn = false
            // A failed sign-in throws AssertionError with the server's message instead of setting
            // signedIn.
            AccountHelper.signInFlipboard(userName, "reader-pass", null, object : AccountHelper.LoginResultListener {
                override fun onLoginSucceeded(signInMethod: AccountHelper.SignInMethod, hasToc: Boolean, userCredential: AccountHelper.UserCredential?) {
                    signedIn = true
                }

                override fun onLoginFailed(errorMessage: String?) = throw AssertionError(errorMessage)
            })
            await { signedIn }
        }
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /**
     * done is set on success and on failure, so run returns either way and the test reads method
     * or error.
     */
    private class Result : AccountHelper.LoginResultListener {
        var method: AccountHelper.SignInMethod? = null
        var error: String? = null
        var done = false

        override fun onLoginSucceeded(signInMethod: AccountHelper.SignInMethod, hasToc: Boolean, userCredential: AccountHelper.UserCredential?) {
            method = signInMethod
            done = true
        }

        override fun onLoginFailed(errorMessage: String?) {
            error = errorMessage
            done = true
        }
    }

    /**
     * Returns the Result only after its callback has fired, or fails after ten seconds.
     */
    private fun run(call: (Result) -> Unit) = Result().also { call(it); await { it.done } }

    private fun string(id: Int) = FlipboardManager.instance.appContext.getString(id)

    @Test
    fun createAccountSignsInTheNewUserOrShowsTheServersError() {
        val created = run { AccountHelper.createAccount("new_reader", "secret-1", "New Reader", "new@mail.example", it) }

        assertEquals(AccountHelper.SignInMethod.flipboard, created.method)
        val uid = FlipboardManager.instance.user.uid
        // The new uid must differ from "0" and match both the stored uid preference and the user's
        // flipboard service id.
        assertNotEquals("0", uid)
        assertEquals(uid, FlipboardManager.uidPreferences.getString("uid", null))
        assertEquals(uid, FlipboardManager.instance.user.getServiceRemoteId("flipboard"))
        assertTrue(Experiments.getAppliedExperiments().contains("57_1"))

        // "New_Reader" is refused as taken after "new_reader" was created, so the server compares
        // usernames without case.
        assertEquals("The username new_reader is taken", run { AccountHelper.createAccount("New_Reader", "secret-2", null, null, it) }.error)
        assertEquals("Not an email address: nowhere", run { AccountHelper.createAccount("other_reader", "secret-2", null, "nowhere", it) }.error)
        // "short" has 5 characters, one under the 6 the server requires.
        assertEquals("Passwords have at least 6 characters", run { AccountHelper.createAccount("other_reader", "short", null, null, it) }.error)
    }

    @Test
    fun signInWithUserNameOrEmailAndPassword() {
        // An email address works in the user-name slot; the seed user with it is uid 1001 and owns
        // one magazine.
        val signedIn = run { AccountHelper.signInFlipboard("reader@mail.example", "reader-pass", null, it) }

        assertEquals(AccountHelper.SignInMethod.flipboard, signedIn.method)
        assertEquals("1001", FlipboardManager.instance.user.uid)
        assertEquals(1, FlipboardManager.instance.user.getMagazines().size)
        assertFalse(FlipboardManager.instance.isFirstLaunch())
    }

    @Test
    fun signInFailuresShowTheirReason() {
        // Kept so the end can check that none of the failed sign-ins replaced the current user.
        val uid = FlipboardManager.instance.user.uid
        val invalid = string(R.string.login_failed_invalid_account_message)
        assertEquals(invalid, run { AccountHelper.signInFlipboard("sample_reader", "wrong", null, it) }.error)
        // A wrong password and an unknown user get the same message.
        assertEquals(invalid, run { AccountHelper.signInFlipboard("nobody", "wrong", null, it) }.error)

        server.setMaintenance(true)
        assertEquals(string(R.string.maintenance_error), run { AccountHelper.signInFlipboard("sample_reader", "reader-pass", null, it) }.error)
        // Maintenance is switched off again before the next case so that only the network state
        // causes its failure.
        server.setMaintenance(false)

        NetworkManager.updateConnectionState(false, true, false)
        assertEquals(string(R.string.no_network_error), run { AccountHelper.signInFlipboard("sample_reader", "reader-pass", null, it) }.error)
        // Reconnected before the uid check and before anything else in the process uses the
        // network.
        NetworkManager.updateConnectionState(true, false, true)
        assertEquals(uid, FlipboardManager.instance.user.uid)
    }

    @Test
    fun ssoTokenSignsInTheServicesUser() {
        val signedIn = run { AccountHelper.signInWithSsoToken("facebook", "fb-77", null, true, it) }

        assertEquals(AccountHelper.SignInMethod.facebook, signedIn.method)
        assertEquals("fb-77", FlipboardManager.instance.user.getServiceRemoteId("facebook"))
        assertFalse(FlipboardManager.instance.isFirstLaunch())

        // Only checks that error is null, which holds on success and on a failure with no message.
        assertEquals(null, run { AccountHelper.signInWithSsoToken("googleplus", "", null, true, it) }.error)
    }
}
