/*
 * Requests one banner from the Braneria SDK and hands it to the layout. handle() gets the layout
 * and activity, checks the ration key when the layout has an adWhirlInterface, creates a
 * GSMobileBannerAdView from that key, sets its background colour, attaches a listener and calls
 * refresh() to fetch. A fetched ad goes to reportSuccess as a 320x50 view, and a failed fetch
 * detaches the listener and reports failure. The other listener callbacks only log.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;
import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;
import com.braneria.sdk.GSMobileBannerAdView;

public final class BraneriaAdapter extends AdWhirlAdapter {
    public static final String TAG = "GS";
    /**
     * Fixed size used for every AD_size value.
     */
    public static final int bannerWidth = 320;
    public static final int bannerHeight = 50;

    public BraneriaAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        super(adWhirlLayout, ration);
    }

    private String getGSID(){
        return "YOUR_BRANERIA_APP_ID";
    }

    /**
     * Replaced on each handle() call; the failure callback reads it to remove its own listener.
     */
    private GSMobileBannerAdView banner;

    @Override
    public void handle() {
        AdapterLog.d(TAG, String.format("new request, AD_Size = %d", AdWhirlLayout.AD_size));
        final AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
        if (adWhirlLayout == null) {
            AdapterLog.e(TAG, "adWhirlLayout == null at handle()");
            return;
        }
        final Activity activity = adWhirlLayout.activityReference.get();
        if (activity == null) {
            AdapterLog.e(TAG, "activity == null at handle()");
            return;
        }
        // The null-key check runs only when adWhirlInterface is set; with no interface a null key
        // goes on to the view constructor.
        if(adWhirlLayout.adWhirlInterface != null)
        {
            String pubid = ration.key;
            if (pubid == null)
            {
                Log.e("AdWhirl SDK", "Event key is null");
                // Failure is reported before returning, unlike the weak-reference checks above,
                // which return silently.
                reportFailure();
                return;
            }
        }
        banner = new GSMobileBannerAdView(activity, ration.key);
        AdapterLog.d(TAG, String.format(": key:%s", ration.key));
        Extra extra = adWhirlLayout.extra;
        int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
        banner.setBackgroundColor(bgColor);

        // The listener is attached before refresh() so that the fetch result reaches it.
        banner.addListener(new GSAdListener() {
            @Override
            public void onFetchedAd(GSAd gsAd) {
                AdapterLog.d(TAG, "onFetchedAd success");
                // The layout may be gone by the time the fetch completes, so it is looked up
                // again.
                AdWhirlLayout adWhirlLayout = adWhirlLayoutReference.get();
                if (adWhirlLayout == null) {
                    AdapterLog.e(TAG, "adWhirlLayout == null at onAdLoaded()");
                    return;
                }

                if (!(gsAd instanceof GSAd)) {
                    AdapterLog.e(TAG, "invalid AdView");
                    return;
                }
                // The fetched ad itself is cast to the banner view type and placed at 320 by 50; a
                // GSAd of any other class would throw ClassCastException here.
                reportSuccess(new AdWhirlLayout.ViewAdRunnable(adWhirlLayout, (GSMobileBannerAdView)gsAd, bannerWidth, bannerHeight));
            }

            @Override
            public void onFailedToFetchAd(GSAd gsAd, GSAdErrorCode gsAdErrorCode) {
                AdapterLog.e(TAG, String.format("onFailedToFetchAd failure: %s",gsAdErrorCode));
                // Removing this listener stops any later callback from this banner from reporting
                // a second time.
                banner.removeListener(this);
                reportFailure();
            }

            @Override
            public void onAdClickthrough(GSAd gsAd) {
                AdapterLog.d(TAG, "onAdClickthrough");
            }

            @Override
            public void onAdCollapse(GSAd gsAd) {
                AdapterLog.d(TAG, "onAdCollapse");
            }

            @Override
            public void onAdDismissal(GSAd gsAd) {
                AdapterLog.d(TAG, "onAdDismissal");
            }

            @Override
            public void onAdExpansion(GSAd gsAd) {
                AdapterLog.d(TAG, "onAdExpansion");
            }

            @Override
            public void onAdResize(GSAd gsAd, int i, int i2, int i3, int i4) {
                AdapterLog.d(TAG, "onAdResize");
            }
        });

        // refresh() starts the fetch; the outcome arrives only through the listener above.
        banner.refresh();
    }
}
