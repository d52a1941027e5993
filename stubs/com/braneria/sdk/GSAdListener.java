// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): events of an ad.
package com.braneria.sdk;

public interface GSAdListener {
    void onAdClickthrough(GSAd ad);

    void onAdCollapse(GSAd ad);

    void onAdDismissal(GSAd ad);

    void onAdExpansion(GSAd ad);

    void onAdResize(GSAd ad, int width, int height, int offsetX, int offsetY);

    void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);

    void onFetchedAd(GSAd ad);
}
