/*
 * Loads one banner through the Facebook ads SDK and hands it to the layout, but only when the
 * Facebook app package is installed on the device. handle() checks the layout, the activity and
 * that package, destroys and removes any banner left in the static fbAdView, then builds a new
 * AdView from the ration key and AD_size, loads it and turns off its auto refresh. onAdLoaded
 * reports success with the table size for AD_size, and onError clears the listener and reports
 * failure. didRemoveView destroys the static view once the layout drops it.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FaceBookAdapter extends AdWhirlAdapter {
    public static final String TAG="FB";
    /**
     * Indexed by AdWhirlLayout.AD_size alongside bannerWidth and bannerHeight; index 1 asks the
     * SDK for a 50-high banner but tells the layout 468 by 50, and index 2 gives 728 by 90.
     */
    public static final AdSize[] FBBannerType = new AdSize[] {AdSize.BANNER_HEIGHT_50, AdSize.BANNER_HEIGHT_50, AdSize.BANNER_HEIGHT_90};
    public static final int[] bannerWidth = {320,468,728};
    public static final int[] bannerHeight = {50,50,90};

    public FaceBookAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which turns into
     * false here.
     */
    private boolean isFBpresent(Activity act) {
        try {
            act.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Static, so every adapter instance shares one banner; each new request destroys the one
     * before it.
     */
    public static AdView fbAdView;

    @Override
    public void handle() {
        AdapterLog.d(TAG, String.format("new request, AD_Size = %d", AdWhirlLayout.AD_size));
        final AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            AdapterLog.e(TAG, "adWhirlLayout == null at handle()");
            return;
        }
        final Activity activity = adWhirlLayout.activityReference.get();
        if (activity==null) {
            AdapterLog.e(TAG, "activity == null at handle()");
            return;
        }

        // Can't work with Facebook without Facebook application
        if (!isFBpresent(activity)){
            AdapterLog.e(TAG, " Facebook application is not installed, ads disabled. Continue to the next provider");
            this.reportFailure();
            return;
        }

        // The old banner is destroyed and taken off the layout before a new one is made, so two
        // never live at once.
        if (fbAdView != null){
            fbAdView.destroy();
            adWhirlLayout.removeView(fbAdView);
            fbAdView = null;
        }
        String pubid = ration.key;
        if (pubid == null) {
            AdapterLog.e(TAG, "Event key is null");
            reportFailure();
            return;
        }

        fbAdView = new AdView(activity, pubid, FBBannerType[AdWhirlLayout.AD_size]);
        Extra extra = adWhirlLayout.extra;
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        fbAdView.setBackgroundColor(bgColor);

        fbAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // fbAdView is static, so this clears the listener on the current banner, which may
                // be newer than the one that failed.
                AdapterLog.e(TAG, String.format("onError: %s", adError.getErrorMessage()));
                fbAdView.setAdListener(null);
                reportFailure();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AdapterLog.d(TAG, "onAdLoaded success");
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onAdLoaded()");
                    return;
                }

                // Only an AdView can be cast to ViewGroup for the layout; any other Ad is dropped
                // without reporting success or failure.
                if (!(ad instanceof AdView)) {
                    AdapterLog.e(TAG, "invalid AdView");
                    return;
                }
                // With AD_size 1 the layout receives 468 by 50.
                reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, (ViewGroup)ad, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size]));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

        });
        // Auto refresh is turned off after loadAd, so the layout decides when the next request
        // happens.
        fbAdView.loadAd();

        fbAdView.disableAutoRefresh();
    }

    @Override
    public void didRemoveView() {
        // The superclass runs its own removal first; then the shared banner is destroyed and
        // cleared so that the next handle() finds nothing to tear down.
        super.didRemoveView();
        if (fbAdView != null){
            fbAdView.destroy();
            fbAdView = null;
            AdapterLog.d(TAG, "FBadapter destroyed");
        }
    }
}
