// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): signs a user in to Twitter; the session of a success is kept in the session manager.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public final AuthState authState = new AuthState();
    public final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    /**
     * Made with no consumer key or secret here, unlike Twitter Kit, whose config holds the app's
     * key and secret.
     */
    public final TwitterAuthConfig authConfig = new TwitterAuthConfig();

    public static class CallbackWrapper extends Callback<TwitterSession> {
        private final SessionManager<TwitterSession> sessionManager;
        private final Callback<TwitterSession> callback;

        public CallbackWrapper(SessionManager<TwitterSession> sessionManager, Callback<TwitterSession> callback) {
            this.sessionManager = sessionManager;
            this.callback = callback;
        }

        @Override
        public void success(Result<TwitterSession> result) {
            sessionManager.setActiveSession(result.data);
            callback.success(result);
        }

        @Override
        public void failure(TwitterException exception) {
            callback.failure(exception);
        }
    }
}
