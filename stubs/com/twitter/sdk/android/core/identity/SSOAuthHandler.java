// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): authorizing through an installed Twitter app; there is none here.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

public class SSOAuthHandler extends AuthHandler {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    public SSOAuthHandler(TwitterAuthConfig authConfig, Callback<TwitterSession> callback, int requestCode) {
        super(authConfig, callback, requestCode);
    }

    public static boolean isAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(TWITTER_PACKAGE) != null;
    }

    @Override
    public boolean authorize(Activity activity) {
        // This starts the app's launch screen without extras, unlike Twitter Kit, which starts its
        // single sign-on screen with the app's keys.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(TWITTER_PACKAGE);
        if (intent == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
