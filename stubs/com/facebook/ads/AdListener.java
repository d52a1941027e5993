// Stand-in for Facebook Audience Network (not rebuilt; no ad is ever served): events of an ad.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    default void onLoggingImpression(Ad ad) {
    }
}
