/*
 * Fetches one banner from the AppLovin SDK and hands it to the layout. handle() gets the layout
 * and its activity from weak references, builds an AppLovinAdView sized by the shared
 * AdWhirlLayout.AD_size index, gives it the layout's background colour and asks the ad service for
 * the next ad of that size. The load listener renders the ad into the view and calls reportSuccess
 * with the matching pixel size, or logs and calls reportFailure.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.graphics.Color;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public final class ApplovinAdapter extends AdWhirlAdapter {
    public static final String TAG="Applovin";
    /**
     * Indexed by AdWhirlLayout.AD_size, in step with bannerWidth and bannerHeight: indexes 0 and 1
     * both give a 320x50 banner, 2 gives a 728x90 leaderboard, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final AppLovinAdSize[] applovinBannerType = new AppLovinAdSize[] {AppLovinAdSize.BANNER, AppLovinAdSize.BANNER, AppLovinAdSize.LEADER};
    public static final int[] bannerWidth = {320,320,728};
    public static final int[] bannerHeight = {50,50,90};

    /**
     * Replaced on every handle() call; the load callbacks read this field, not a local, so they
     * act on whichever view was created last.
     */
    private AppLovinAdView applovinView;

    public ApplovinAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    @Override
    public void handle() {
        AdapterLog.d(TAG, String.format("new request, AD_Size = %d", AdWhirlLayout.AD_size));
        // If the layout or activity has been collected, the request ends here without reporting
        // success or failure.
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

        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        applovinView = new AppLovinAdView(sdk,applovinBannerType[AdWhirlLayout.AD_size],activity);
        Extra extra = adWhirlLayout.extra;
        // Each channel comes from the layout's extra settings, e.g. 255, 255, 255 gives opaque
        // white.
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        applovinView.setBackgroundColor(bgColor);

        // The same AD_size index picks both the requested size and the view's size, so the loaded
        // ad fits the view.
        sdk.getAdService().loadNextAd(applovinBannerType[AdWhirlLayout.AD_size], new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                AdapterLog.d(TAG, "adReceived success");
                // The layout may have been collected while the ad loaded, so it is fetched again
                // here.
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at adReceived");
                    return;
                }

                if (!(appLovinAd instanceof AppLovinAd)) {
                    AdapterLog.e(TAG, "invalid AdView");
                    return;
                }
                applovinView.renderAd(appLovinAd);
                // AD_size is read again at callback time; with AD_size 2 the layout gets 728 by
                // 90.
                reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, applovinView, bannerWidth[AdWhirlLayout.AD_size], bannerHeight[AdWhirlLayout.AD_size]));
            }

            @Override
            public void failedToReceiveAd(int i) {
                AdapterLog.e(TAG, String.format("failure: %d",i));
                applovinView.setAdLoadListener(null);
                reportFailure();
            }
        });

    }
}
