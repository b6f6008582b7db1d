// Stand-in for Google Mobile Ads' NativeCustomTemplateAd (com.google.android.gms.ads.formats): a
// loaded custom-template ad and the listeners for its load and clicks. The stand-in ad loader
// never fills, so no instance is ever made.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {
    void recordImpression();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
