/*
 * Signs in with a username and password, creates an account with them, or signs in through another
 * service, then finishes with RESULT_OK. Every service whose helper init call reports it available
 * gets its own button. A service's token comes back to the service-level onLoginSucceeded, which
 * passes it to AccountHelper.signInWithSsoToken with this activity as listener. Every successful
 * path therefore ends in the method-level onLoginSucceeded, and every failure shows its text in
 * errorView.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.external.ExternalServiceLoginHelper
import flipboard.service.external.ExternalServiceLoginResultListener
import flipboard.util.AccountHelper

/**
 * Signs in with the app's account (or creates one), or with another service; the result is
 * RESULT_OK once signed in.
 */
class AccountLoginActivity : FlipboardActivity(), AccountHelper.LoginResultListener, ExternalServiceLoginResultListener {
    private lateinit var loginHelper: ExternalServiceLoginHelper
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        val createAccount = intent.getBooleanExtra(EXTRA_CREATE_ACCOUNT, false)
        val linkOnly = intent.getBooleanExtra(EXTRA_LINK_ONLY, false)
        errorView = findViewById(R.id.account_login_error) as TextView
        val displayName = findViewById(R.id.account_login_display_name) as EditText
        val email = findViewById(R.id.account_login_email) as EditText
        // The display name and email fields are used only when creating an account, so sign-in
        // hides them.
        if (!createAccount) {
            displayName.visibility = View.GONE
            email.visibility = View.GONE
        }
        val submit = findViewById(R.id.account_login_submit) as Button
        submit.setText(if (createAccount) R.string.account_login_create else R.string.login_title)
        submit.setOnClickListener {
            val username = (findViewById(R.id.account_login_username) as EditText).text.toString()
            val password = (findViewById(R.id.account_login_password) as EditText).text.toString()
            if (createAccount) {
                // This activity is the listener, so the outcome arrives in onLoginSucceeded or
                // onLoginFailed below.
                AccountHelper.createAccount(username, password, displayName.text.toString(), email.text.toString(), this)
            } else {
                AccountHelper.signInFlipboard(username, password, null, this)
            }
        }

        // It must exist before the loop's init calls and before any result reaches
        // onActivityResult, which reads this lateinit field.
        loginHelper = ExternalServiceLoginHelper(this, linkOnly, this)
        val services = findViewById(R.id.account_login_services) as LinearLayout
        for (method in AccountHelper.SignInMethod.values()) {
            val available = when (method) {
                // The username and password form above already handles this method, so it gets no
                // service button.
                AccountHelper.SignInMethod.flipboard -> false
                AccountHelper.SignInMethod.google -> loginHelper.initGoogle(REQUEST_GOOGLE, null)
                AccountHelper.SignInMethod.facebook -> loginHelper.initFacebook()
                AccountHelper.SignInMethod.facebookaccountkit -> loginHelper.initAccountKit(true, REQUEST_ACCOUNT_KIT)
                AccountHelper.SignInMethod.twitter -> loginHelper.initTwitter()
                AccountHelper.SignInMethod.samsung -> loginHelper.initSamsung()
            }
            // Only methods whose init call returned true get a button, labelled with the enum's
            // name.
            if (available) {
                val button = Button(this)
                button.text = method.name
                button.setOnClickListener { loginHelper.signIn(method, false, createAccount, navFrom) }
                services.addView(button)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper sees each result first, since Google and Account Kit return under
        // REQUEST_GOOGLE and REQUEST_ACCOUNT_KIT. Results it does not claim fall through to the
        // base class.
        if (!loginHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private val navFrom: String?
        get() = intent.getStringExtra(EXTRA_NAV_FROM)

    override fun getPageName() = "login"

    override fun onLoginSucceeded(signInMethod: AccountHelper.SignInMethod, hasToc: Boolean, userCredential: AccountHelper.UserCredential?) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onLoginFailed(errorMessage: String?) {
        // A null message falls back to the generic login error text.
        errorView.text = errorMessage ?: getString(R.string.login_common_error_natural)
    }

    override fun onLoginSucceeded(service: String, token: String, accountInfo: Map<String, String>?) {
        // The fourth argument is false when the screen was opened link-only and true otherwise.
        AccountHelper.signInWithSsoToken(service, token, null, !intent.getBooleanExtra(EXTRA_LINK_ONLY, false), this)
    }

    override fun onLoginFailed(service: String, message: String?, errorType: String?) {
        // The service name and error type are dropped, and the message shows as any other failure
        // does.
        onLoginFailed(message)
    }

    /**
     * A cancelled service login leaves the screen as it is, with no error shown.
     */
    override fun onLoginCancelled(signInMethod: AccountHelper.SignInMethod) {}

    companion object {
        private const val EXTRA_CREATE_ACCOUNT = "extra_create_account"
        private const val EXTRA_LINK_ONLY = "extra_link_only"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val REQUEST_GOOGLE = 9001
        private const val REQUEST_ACCOUNT_KIT = 9002

        /**
         * The caller gets RESULT_OK under requestCode only after a successful sign-in. Leaving any
         * other way keeps the activity's default result.
         */
        @JvmStatic
        fun startForResult(activity: Activity, createAccount: Boolean, linkOnly: Boolean, navFrom: String?, requestCode: Int) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_CREATE_ACCOUNT, createAccount)
                    .putExtra(EXTRA_LINK_ONLY, linkOnly)
                    .putExtra(EXTRA_NAV_FROM, navFrom)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
