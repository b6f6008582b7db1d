/*
 * Signs in to a single external service named by the intent and reports back only whether it got
 * connected. onCreate maps the "service" extra to a sign-in method, readies that method on an
 * ExternalServiceLoginHelper and starts sign-in; screens the helper opens come back through
 * onActivityResult, which offers them to the helper first. A successful external login hands its
 * token to AccountHelper with this activity as listener, so the final outcome arrives through the
 * other onLoginSucceeded or the onLoginFailed callbacks, each of which ends the activity with its
 * result code.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.service.FlipboardManager
import flipboard.service.external.ExternalServiceLoginHelper
import flipboard.service.external.ExternalServiceLoginResultListener
import flipboard.util.AccountHelper

/**
 * Signs in to the one service its "service" extra names, through [ExternalServiceLoginHelper], and
 * connects the account again; the result is RESULT_OK once connected, RESULT_CANCELED otherwise.
 */
class ServiceLoginActivity : FlipboardActivity(), AccountHelper.LoginResultListener, ExternalServiceLoginResultListener {
    /**
     * Assigned before any early return in onCreate, so it is set whenever onActivityResult runs,
     * recreation included.
     */
    private lateinit var loginHelper: ExternalServiceLoginHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginHelper = ExternalServiceLoginHelper(this, false, this)
        // On recreation the sign-in already under way is not started a second time; its result
        // still comes in through onActivityResult.
        if (savedInstanceState != null) return
        // An unknown service name makes getSignInMethod throw, which is treated like no method and
        // ends in RESULT_CANCELED.
        val method = try {
            AccountHelper.getSignInMethod(intent.getStringExtra("service").orEmpty())
        } catch (e: IllegalArgumentException) {
            null
        }
        // Each init call reports whether that method can be used here; the flipboard method and a
        // missing method are never attempted.
        val available = when (method) {
            AccountHelper.SignInMethod.google -> loginHelper.initGoogle(REQUEST_GOOGLE, null)
            AccountHelper.SignInMethod.facebook -> loginHelper.initFacebook()
            AccountHelper.SignInMethod.facebookaccountkit -> loginHelper.initAccountKit(true, REQUEST_ACCOUNT_KIT)
            AccountHelper.SignInMethod.twitter -> loginHelper.initTwitter()
            AccountHelper.SignInMethod.samsung -> loginHelper.initSamsung()
            AccountHelper.SignInMethod.flipboard, null -> false
        }
        if (method != null && available) {
            loginHelper.signIn(method, false, false, intent.getStringExtra("extra_usage_login_opened_from").orEmpty())
        } else {
            finishWith(Activity.RESULT_CANCELED)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper claims the results of the screens it opened under REQUEST_GOOGLE or
        // REQUEST_ACCOUNT_KIT; anything it does not claim goes to the base class.
        if (!loginHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun getPageName() = "service_login"

    private fun finishWith(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    override fun onLoginSucceeded(service: String, token: String, accountInfo: Map<String, String>?) {
        // The new token connects the service to the signed-in user again.
        AccountHelper.signInWithSsoToken(service, token, null, false, this)
    }

    override fun onLoginSucceeded(signInMethod: AccountHelper.SignInMethod, hasToc: Boolean, userCredential: AccountHelper.UserCredential?) {
        // Finishing is posted to the main thread, whichever thread delivers the outcome.
        FlipboardManager.instance.runOnMainThread(Runnable { finishWith(Activity.RESULT_OK) })
    }

    override fun onLoginFailed(errorMessage: String?) {
        FlipboardManager.log.info("service login failed: %s", errorMessage)
        FlipboardManager.instance.runOnMainThread(Runnable { finishWith(Activity.RESULT_CANCELED) })
    }

    override fun onLoginFailed(service: String, message: String?, errorType: String?) {
        // Prefers the message and falls back to the error type: a null message with errorType
        // "network" logs "network".
        onLoginFailed(message ?: errorType)
    }

    override fun onLoginCancelled(signInMethod: AccountHelper.SignInMethod) {
        finishWith(Activity.RESULT_CANCELED)
    }

    companion object {
        /**
         * Request codes under which the helper opens the Google and Account Kit screens;
         * onActivityResult routes them back by these values.
         */
        private const val REQUEST_GOOGLE = 9001
        private const val REQUEST_ACCOUNT_KIT = 9002
    }
}
