// Stand-in for Twitter Kit (com.twitter.sdk.android.core.internal.scribe): holds the analytics client.
package com.twitter.sdk.android.core.internal.scribe;

public class TwitterCoreScribeClientHolder {
    private static final DefaultScribeClient CLIENT = new DefaultScribeClient();

    /**
     * Never null here; Twitter Kit's holder returns null until initialized.
     */
    public static DefaultScribeClient getScribeClient() {
        return CLIENT;
    }
}
