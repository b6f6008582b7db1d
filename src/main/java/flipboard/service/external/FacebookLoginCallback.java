/*
 * Turns the Facebook SDK's login callbacks into calls on the helper's
 * ExternalServiceLoginResultListener. The access token string is reported as success, a cancel as
 * SignInMethod.facebook, and an error by its message.
 */
package flipboard.service.external;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;

 class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final FacebookApiHelper val$helper;

    FacebookLoginCallback(FacebookApiHelper this$0) {
        val$helper = this$0;
    }

    @Override
    public final void onSuccess(LoginResult loginResult2) {
        String token = null;
        // A success without a result or access token leaves token null and is reported as an
        // empty_token failure instead.
        if (!(loginResult2 == null || loginResult2.getAccessToken() == null)) {
            token = loginResult2.getAccessToken().getToken();
        }
        if (token != null) {
            val$helper.resultListener.onLoginSucceeded("facebook", token, null);
        } else {
            val$helper.resultListener.onLoginFailed("facebook", null, UsageEvent.EventDataType.empty_token.name());
        }
    }

    @Override
    public final void onCancel() {
        // Cancellation is reported with the sign-in method, not the "facebook" string the other
        // callbacks use.
        val$helper.resultListener.onLoginCancelled(AccountHelper.SignInMethod.facebook);
    }

    @Override
    public final void onError(FacebookException facebookException) {
        // The exception message, which may be null, becomes the failure reason.
        val$helper.resultListener.onLoginFailed("facebook", null, facebookException.getMessage());
    }
}
