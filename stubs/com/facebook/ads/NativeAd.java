// Stand-in for Facebook Audience Network's NativeAd (com.facebook.ads), with the members its
// callers use: loadAd, isAdLoaded, setAdListener, getId and the loaded ad's content.
// There is no ad network here: every load reports no fill to the listener on the main thread, so
// the ad never loads and its content stays empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
    // The Audience Network's error code for "no fill".
    private static final int NO_FILL = 1001;

    private AdListener adListener;
    private final String id;

    public NativeAd(Context context, String placementId) {
        id = placementId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onError(this, new AdError(NO_FILL, "No fill"));
            }
        });
    }

    public boolean isAdLoaded() {
        return false; // no load ever succeeds
    }

    public String getId() {
        return id;
    }

    // The loaded ad's text and cover image; none, as no ad loads.

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** An ad image: its url, width and height. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
