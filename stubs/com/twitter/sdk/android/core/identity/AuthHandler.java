// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): one way of authorizing: it starts a screen for a result and turns the result into the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public abstract class AuthHandler {
    final TwitterAuthConfig authConfig;
    final Callback<TwitterSession> callback;
    final int requestCode;

    AuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        this.authConfig = authConfig;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public abstract boolean authorize(Activity activity);

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.requestCode != requestCode) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("tk");
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.success(new Result<>(new TwitterSession(new TwitterAuthToken(token, data.getStringExtra("ts")))));
        } else {
            // Any auth_error extra is ignored here, unlike Twitter Kit, which hands that error to
            // failure instead of this generic one.
            callback.failure(new TwitterAuthException("Authorize failed."));
        }
        return true;
    }
}
