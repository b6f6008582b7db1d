// Stand-in for Twitter Kit (com.twitter.sdk.android.core): the request code of the authorization screens.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    /**
     * Static and without consumer key or secret, unlike Twitter Kit's config.
     */
    public static int getRequestCode() {
        return 140;
    }
}
