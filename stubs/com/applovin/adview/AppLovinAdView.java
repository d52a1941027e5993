// Stand-in for the AppLovin SDK (not rebuilt; no ad is ever served): a banner view.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
    }

    public void renderAd(AppLovinAd ad) {
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
    }
}
