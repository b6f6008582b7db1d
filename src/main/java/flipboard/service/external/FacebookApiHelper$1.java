package flipboard.service.external;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountHelper;

 /**
  * Turns Facebook login outcomes into resultListener calls: success with a token, cancel, or
  * failure.
  */
 class FacebookApiHelper$1 implements FacebookCallback {
    final FacebookApiHelper val$helper;

    FacebookApiHelper$1(FacebookApiHelper this$0) {
        val$helper = this$0;
    }

    @Override
    public final void a(Object result) {
        String token = null;
        LoginResult loginResult2 = (LoginResult) result;
        // A missing result or missing access token is reported as an empty_token failure, not as
        // success.
        if (!(loginResult2 == null || loginResult2.a == null)) {
            token = loginResult2.a.d;
        }
        if (token != null) {
            val$helper.resultListener.onLoginSucceeded("facebook", token, null);
        } else {
            val$helper.resultListener.onLoginFailed("facebook", null, UsageEvent.EventDataType.empty_token.name());
        }
    }

    @Override
    public final void a() {
        val$helper.resultListener.onLoginCancelled(AccountHelper.SignInMethod.facebook);
    }

    @Override
    public final void a(FacebookException facebookException) {
        // The exception message, which may be null, is passed on as the failure reason.
        val$helper.resultListener.onLoginFailed("facebook", null, facebookException.getMessage());
    }
}
