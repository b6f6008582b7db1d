// Stand-in for Facebook Audience Network's AdError (com.facebook.ads): why an ad failed to load.
// Fields as the callers name them: g is the error code, h the message.
package com.facebook.ads;

public class AdError {
    public final int g;
    public final String h;

    public AdError(int code, String message) {
        g = code;
        h = message;
    }
}
