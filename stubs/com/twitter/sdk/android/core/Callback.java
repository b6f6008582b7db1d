// Stand-in for Twitter Kit (com.twitter.sdk.android.core): receives the outcome of a call.
package com.twitter.sdk.android.core;

/**
 * Unlike Twitter Kit's, this does not implement Retrofit's Callback.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
