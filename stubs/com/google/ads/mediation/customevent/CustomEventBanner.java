// Stand-in for the legacy Google AdMob mediation SDK (not rebuilt; it never calls a custom event): a banner network plugged into mediation.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
                         AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra);

    void destroy();
}
