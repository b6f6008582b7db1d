/*
 * Wraps sign-in and sign-up calls to FlipboardManager and the FlapClient API behind one callback
 * interface. Each entry point turns a service token, or a username and password, into a request,
 * reads the reply, and ends in notifyLoginSucceeded or notifyLoginFailed. Those two helpers post
 * the listener callback to the main thread, and the failure path first logs a display_error usage
 * event marked signin or signup. A successful sign-in clears the first-launch flag; a connect or
 * an account creation does not.
 */
package flipboard.util

import android.text.TextUtils
import flipboard.abtest.Experiments
import flipboard.model.UserInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import rx.schedulers.Schedulers

object AccountHelper {
    /**
     * Constant names are lowercase and are passed as target_id in sign-in error events.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        facebookaccountkit,
        google,
        samsung,
        twitter;
    }

    /**
     * Both callbacks are delivered through notifyLoginSucceeded and notifyLoginFailed, so they run
     * on the main thread.
     */
    interface LoginResultListener {
        fun onLoginSucceeded(signInMethod: SignInMethod, hasToc: Boolean, userCredential: UserCredential?)
        fun onLoginFailed(errorMessage: String?)
    }

    /**
     * Callers supply hasEmail; both creators in this object set it from email != null, so an empty
     * string still counts as having an email.
     */
    class UserCredential(var username: String, var displayName: String?, var password: String, var email: String?, var hasEmail: Boolean) {
        var verified = false

        /** Whether the credential came from the credentials saved on the device. */
        @JvmField
        var fromSavedCredentials = false

        /** Whether the credential came from Smart Lock (a saved credential or a sign-in hint). */
        @JvmField
        var fromSmartLock = false
    }

    /**
     * Maps a service name to its SignInMethod. googleplus maps to google, and any name not listed,
     * including flipboard, throws IllegalArgumentException.
     */
    @JvmStatic
    fun getSignInMethod(service: String): SignInMethod =
        when(service) {
            "facebook" -> SignInMethod.facebook
            "googleplus" -> SignInMethod.google
            "twitter" -> SignInMethod.twitter
            "samsung" -> SignInMethod.samsung
            "facebookaccountkit" -> SignInMethod.facebookaccountkit
            else -> throw IllegalArgumentException("Service $service not supported!")
        }

    @JvmStatic
    fun signInWithSsoToken(service: String, token: String?, providerId: String?, isSignIn: Boolean, listener: LoginResultListener?) {
        // Resolved before the token check, so an unsupported service throws instead of reporting a
        // failure to the listener.
        val signInMethod = getSignInMethod(service)
        // A null or empty token fails at once with the empty_token type, and no request is made.
        if (TextUtils.isEmpty(token)) {
            notifyLoginFailed(listener, signInMethod, null, UsageEvent.EventDataType.empty_token.name, isSignIn)
            return
        }
        val client = FlapClient.client
        // isSignIn selects loginWithSsoToken, otherwise connectWithSsoToken; the same flag later
        // chooses signin or signup in any error event.
        val request = if (isSignIn) client.loginWithSsoToken(service, token, providerId) else client.connectWithSsoToken(service, token, providerId)
        // The request runs on the IO scheduler, so onNext and onError arrive off the main thread;
        // the notify helpers move the listener calls back.
        request.subscribeOn(Schedulers.io()).subscribe(object : SubscriberAdapter<UserInfo?>() {
            override fun onNext(userInfo: UserInfo?) {
                if (userInfo == null) {
                    notifyLoginFailed(listener, signInMethod, "Unexpected null response from flap", "empty_flap_response", isSignIn)
                    return
                }
                if (!userInfo.success) {
                    // The server's error message goes to the listener, while its error code,
                    // turned into a string, becomes the logged error type.
                    notifyLoginFailed(listener, signInMethod, userInfo.errormessage, userInfo.errorcode.toString(), isSignIn)
                    return
                }
                // Server experiments are stored before the login completes. Success is reported
                // only once loginSSOComplete calls back, with no credential attached.
                Experiments.saveServerExperiments(userInfo.experiments)
                FlipboardManager.instance.loginSSOComplete(userInfo, Observer { _, _, _ ->
                    if (isSignIn) {
                        FlipboardManager.instance.clearFirstLaunch()
                    }
                    notifyLoginSucceeded(listener, signInMethod, userInfo.hasToc, null)
                })
            }

            override fun onError(e: Throwable) {
                // The exception message serves as both the text given to the listener and the
                // logged error type.
                notifyLoginFailed(listener, signInMethod, e?.message, e?.message, isSignIn)
            }
        })
    }

    @JvmStatic
    fun createAccount(username: String, password: String, displayName: String?, email: String?, listener: LoginResultListener?) {
        val userCredential = UserCredential(username, displayName, password, email, email != null)
        // Always created with the flipboard service; account creation does not clear the
        // first-launch flag.
        FlipboardManager.instance.createAccount(userCredential.password, userCredential.username, userCredential.displayName, null, userCredential.email, "flipboard",
                Observer { observable, message, o ->
                    when(message) {
                        FlipboardManager.CreateAccountMessage.SUCCEEDED -> {
                            // On success the observer data is cast to UserInfo, and its hasToc is
                            // forwarded along with the new credential.
                            val userInfo = o as UserInfo
                            notifyLoginSucceeded(listener, SignInMethod.flipboard, userInfo.hasToc, userCredential)
                        }
                        // Both failure messages expect a String or null as data and are logged as
                        // signup errors because isSignIn is false; other messages are ignored.
                        FlipboardManager.CreateAccountMessage.FAILED_WITH_MESSAGE, FlipboardManager.CreateAccountMessage.FAILED -> {
                            notifyLoginFailed(listener, SignInMethod.flipboard, o as String?, null, false)
                        }
                        else -> {}
                    }
                })
    }

    @JvmStatic
    fun signInFlipboard(userId: String, password: String, email: String?, listener: LoginResultListener?) {
        // No display name is known when signing in.
        val userCredential = UserCredential(userId, null, password, email, email != null)
        loginFlipboard(userCredential, listener)
    }

    @JvmStatic
    fun loginFlipboard(userCredential: UserCredential, listener: LoginResultListener?) {
        // Only SUCCEEDED and FAILED are acted on; any other message is ignored.
        FlipboardManager.instance.loginFlipboard(userCredential.username, userCredential.password, Observer { observable, message, data ->
            when (message) {
                FlipboardManager.LoginMessage.SUCCEEDED -> {
                    FlipboardManager.instance.clearFirstLaunch()
                    // hasToc is always reported as true on this path.
                    notifyLoginSucceeded(listener, SignInMethod.flipboard, true, userCredential)
                }
                FlipboardManager.LoginMessage.FAILED -> notifyLoginFailed(listener, SignInMethod.flipboard, data as String?, null, true)
                else -> {}
            }
        })
    }

    @JvmStatic
    fun notifyLoginSucceeded(listener: LoginResultListener?, signInMethod: SignInMethod, hasToc: Boolean, userCredential: UserCredential?) {
        // A null listener is allowed: the posted Runnable then does nothing.
        FlipboardManager.instance.runOnMainThread(Runnable { listener?.onLoginSucceeded(signInMethod, hasToc, userCredential) })
    }

    @JvmStatic
    fun notifyLoginFailed(listener: LoginResultListener?, signInMethod: SignInMethod, errorMessage: String?, errorType: String?, isSignIn: Boolean) {
        // The usage event is submitted on the calling thread before the callback is posted.
        logSignInError(errorType, signInMethod, isSignIn)
        FlipboardManager.instance.runOnMainThread(Runnable { listener?.onLoginFailed(errorMessage) })
    }

    @JvmStatic
    fun logSignInError(errorType: String?, target: SignInMethod, isSignIn: Boolean) {
        // target_id carries the SignInMethod constant itself, and nav_from is signin or signup
        // according to isSignIn.
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, errorType).set(UsageEvent.CommonEventData.target_id, target)
                .set(UsageEvent.CommonEventData.nav_from, if (isSignIn) "signin" else "signup").submit()
    }
}
