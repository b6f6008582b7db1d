// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): authorizing in the web screen (OAuthActivity).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

public class OAuthHandler extends AuthHandler {
    public OAuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        super(authConfig, callback, requestCode);
    }

    @Override
    public boolean authorize(Activity activity) {
        // The intent carries no auth config here, unlike Twitter Kit, which puts it in for
        // OAuthActivity.
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), requestCode);
        return true;
    }
}
