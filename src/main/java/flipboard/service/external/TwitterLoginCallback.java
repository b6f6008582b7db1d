/*
 * Passes the Twitter SDK's sign-in outcome to the helper's resultListener under the service name
 * "twitter". It never sends account info or a message to show.
 */
package flipboard.service.external;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import flipboard.toolbox.usage.UsageEvent;

/**
 * Turns Twitter's authorization outcome into resultListener calls: success with the user's token,
 * or failure with Twitter's message.
 */
class TwitterLoginCallback extends Callback<TwitterSession> {
    final TwitterApiHelper helper;
    final Activity activity;

    TwitterLoginCallback(TwitterApiHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public void success(Result<TwitterSession> result) {
        // Any missing link, such as a session with no auth token, gives a null token rather than
        // an exception.
        String token = result.data == null || result.data.getAuthToken() == null ? null : result.data.getAuthToken().token;
        if (token != null) {
            helper.resultListener.onLoginSucceeded("twitter", token, null);
        } else {
            // A success without a token is reported as a failure with the empty_token error type.
            helper.resultListener.onLoginFailed("twitter", null, UsageEvent.EventDataType.empty_token.name());
        }
    }

    @Override
    public void failure(TwitterException exception) {
        // Twitter's message becomes the logged error type, not the shown message.
        helper.resultListener.onLoginFailed("twitter", null, exception.getMessage());
    }
}
