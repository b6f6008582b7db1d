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
class TwitterApiHelper$1 extends Callback<TwitterSession> {
    final TwitterApiHelper val$helper;
    final Activity val$activity;

    TwitterApiHelper$1(TwitterApiHelper this$0, Activity activity) {
        val$helper = this$0;
        val$activity = activity;
    }

    @Override
    public void success(Result<TwitterSession> result) {
        String token = result.data == null || result.data.getAuthToken() == null ? null : result.data.getAuthToken().token;
        if (token != null) {
            val$helper.resultListener.onLoginSucceeded("twitter", token, null);
        } else {
            val$helper.resultListener.onLoginFailed("twitter", null, UsageEvent.EventDataType.empty_token.name());
        }
    }

    @Override
    public void failure(TwitterException exception) {
        val$helper.resultListener.onLoginFailed("twitter", null, exception.getMessage());
    }
}
