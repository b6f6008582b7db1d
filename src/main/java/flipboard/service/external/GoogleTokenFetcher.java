/*
 * Runs in the background after a successful Google sign-in result and turns the signed-in
 * account's email into an OAuth access token. It reports success or failure to the login listener
 * on the UI thread and then signs out of Google again. A recoverable auth error instead relaunches
 * the error's intent under signInRequestCode, so the retried result comes back through
 * onActivityResult and starts a new fetch.
 */
package flipboard.service.external;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;

 class GoogleTokenFetcher implements Runnable {
    final GoogleApiHelper val$helper;
    final Intent val$intent;
    final Activity val$activity;

    GoogleTokenFetcher(GoogleApiHelper this$0, Intent intent, Activity activity) {
        val$helper = this$0;
        val$intent = intent;
        val$activity = activity;
    }

    @Override
    public void run() {
        GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(val$intent);
        // A failed result leaves any account from an earlier sign-in in place, so the fetch may
        // still use that previous account.
        if (googleSignInResult != null && googleSignInResult.getStatus().isSuccess()) {
            val$helper.account = googleSignInResult.getSignInAccount();
        }
        // Without an account or an email, nothing runs and no callback is made.
        if (val$helper.account != null && val$helper.account.getEmail() != null) {
            try {
                // The token is stored on the helper so that a later signOut can clear it from the
                // cache; the scope asks for email and profile.
                val$helper.accessToken = GoogleAuthUtil.getToken(val$activity, val$helper.account.getEmail(), "oauth2:email profile");
                // signOut below resets accessToken, possibly before the posted runnable runs, so
                // the runnable must use this local copy.
                String token = val$helper.accessToken;
                val$activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (token != null) {
                            val$helper.resultListener.onLoginSucceeded("googleplus", token, null);
                        } else {
                            val$helper.resultListener.onLoginFailed("googleplus", null, UsageEvent.EventDataType.empty_token.name());
                        }
                    }
                });
                // Signing out right after the fetch clears both the session and the token just
                // stored, so the next sign-in starts fresh.
                val$helper.signOut(val$activity);
            } catch (UserRecoverableAuthException e) {
                // The user must act on the returned intent, for example to grant consent. Its
                // result re-enters the RESULT_OK sign-in branch of onActivityResult.
                val$activity.startActivityForResult(e.getIntent(), val$helper.signInRequestCode);
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
                val$activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failure message may be null and is posted to the UI thread like the
                        // success path.
                        val$helper.resultListener.onLoginFailed("googleplus", null, e.getMessage());
                    }
                });
                val$helper.signOut(val$activity);
            }
        }
    }
}
