// Stand-in for the legacy Google AdMob mediation SDK (not rebuilt; it never calls a custom event): how a custom event answers.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onReceivedAd(View view);

    void onFailedToReceiveAd();
}
