package flipboard.service.external;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Twitter sign-in: the client that authorizes, and who hears the result.
 */
public class TwitterApiHelper {
    /**
     * One client per helper; its results reach resultListener through TwitterLoginCallback.
     */
    final TwitterAuthClient authClient = new TwitterAuthClient();
    final ExternalServiceLoginResultListener resultListener;

    public TwitterApiHelper(ExternalServiceLoginResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
