// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): a banner of the given ad key.
package com.braneria.sdk;

import android.content.Context;

import com.braneria.sdk.core.BannerAd;
import com.braneria.sdk.core.BannerView;

public class GSMobileBannerAdView extends BannerView {
    public GSMobileBannerAdView(Context context, String key) {
        super(context, null, 0);
        setBannerAd(new BannerAd(context, key));
    }
}
