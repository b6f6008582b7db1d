// Stand-in for Facebook Audience Network's AdListener (com.facebook.ads): the callbacks of an ad's
// load and clicks.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
