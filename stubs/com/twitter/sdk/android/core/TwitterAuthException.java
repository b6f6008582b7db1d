// Stand-in for Twitter Kit (com.twitter.sdk.android.core): a failed or refused authorization.
package com.twitter.sdk.android.core;

public class TwitterAuthException extends TwitterException {
    public TwitterAuthException(String message) {
        super(message);
    }
}
