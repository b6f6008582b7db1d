// Stand-in for Facebook Audience Network's NativeAd (com.facebook.ads), with the names its callers
// use: a() loads, b() tells whether it loaded, a is the listener, b_2 the ad's content, c_2 its id.
// There is no ad network here: every load reports no fill to the listener on the main thread, so
// the ad never loads and its content stays empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
    // The Audience Network's error code for "no fill".
    private static final int NO_FILL = 1001;

    public AdListener a;
    public final Content b_2 = new Content();
    public final String c_2;

    public NativeAd(Context context, String placementId) {
        c_2 = placementId;
    }

    public void a() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (a != null) {
                a.onError(this, new AdError(NO_FILL, "No fill"));
            }
        });
    }

    public boolean b() {
        return false; // no load ever succeeds
    }

    /** The loaded ad's text and cover image: a title, b_2 body, c call to action, d social context, e cover image. */
    public static class Content {
        public String a;
        public String b_2;
        public String c;
        public String d;
        public Image e;
    }

    /** An ad image: a is its url, b its width, c its height. */
    public static class Image {
        public String a;
        public int b;
        public int c;
    }
}
