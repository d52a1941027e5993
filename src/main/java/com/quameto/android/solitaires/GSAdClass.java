/*
 * Adapts a third-party banner view to the ad mediation custom-event interfaces. The mediation
 * layer calls requestBannerAd, which keeps the listener and activity, creates the banner view for
 * the server parameter, registers this object as its listener and asks it to load. The banner SDK
 * then calls back either onFetchedAd, which sizes the view and hands it to the mediation listener,
 * or onFailedToFetchAd, which reports the failure; the other SDK callbacks do nothing. Both of
 * those callbacks use fields set in requestBannerAd, so that call must come first.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;
import com.braneria.sdk.GSMobileBannerAdView;

public class GSAdClass implements CustomEventBanner, GSAdListener {

    private static final String TAG = "BraneriaCustomEvent";
    private CustomEventBannerListener bannerListener;
    private GSMobileBannerAdView GSView;
    private Activity activity;

    @Override
    public void requestBannerAd(CustomEventBannerListener listener,
                                final Activity activity,
                                String label,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Object customEventExtra)
    {
        Log.d(TAG, "requestBannerAd()");
        this.bannerListener = listener;
        this.activity = activity;
        Log.d(TAG, "requestBannerAd() after this.activity = activity");
        Log.d(TAG, "activity: " + activity.toString());

        // The mediation server parameter is passed unchanged to the banner view's constructor.
        GSView = new GSMobileBannerAdView(activity, serverParameter);
        GSView.addListener(this);
        // Starts the fetch; the result arrives later through onFetchedAd or onFailedToFetchAd.
        GSView.refresh();
        Log.d(TAG, "requestBannerAd() after adview.refresh()");

    }

    @Override
    public void destroy(){}

    @Override
    public void onFetchedAd(GSAd gsad)
    {
        Log.d(TAG, "onFetchedAd()");
        Resources r = activity.getResources();;
        // Converts the standard 320x50 dp banner size to pixels for this screen; at density 2.0
        // that is 640x100 px.
        int pixWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                       320,
                                                       r.getDisplayMetrics());
        int pixHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                        50,
                                                        r.getDisplayMetrics());
        LinearLayout.LayoutParams gsParam = new LinearLayout.LayoutParams(pixWidth, pixHeight);
        GSView.setLayoutParams(gsParam);

        // Hands the sized view to the mediation layer, which displays it.
        bannerListener.onReceivedAd(GSView);
        Log.d(TAG, "onFetchedAd(): after bannerListener.onReceivedAd(adView)");
    }


    @Override   public void onAdResize(GSAd ad, int x, int y, int width, int height){}
    @Override   public void onAdDismissal(GSAd ad){}
    @Override   public void onAdClickthrough(GSAd ad){}
    @Override   public void onFailedToFetchAd(GSAd gsad, GSAdErrorCode error)
    {
        bannerListener.onFailedToReceiveAd();
        Log.d(TAG, "onFailedToFetchAd");
    }
    @Override   public void onAdCollapse(GSAd ad){}
    @Override   public void onAdExpansion(GSAd ad){}
}
