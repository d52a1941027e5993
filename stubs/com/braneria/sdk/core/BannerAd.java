// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): a banner ad; every request ends,
// on the main thread, in "no fill".
package com.braneria.sdk.core;

import android.content.Context;
import android.view.View;

import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;
import com.braneria.sdk.core.video.AdVideoController;
import com.braneria.sdk.core.video.FullscreenAdVideoController;

public class BannerAd extends AdModel {
    public final AdVideoController videoController = new FullscreenAdVideoController(this);
    public boolean visibilityHandled;
    private final int id = View.generateViewId();

    public BannerAd(Context context, String key) {
        super(context);
    }

    void setBannerView(BannerView bannerView) {
        gsAd = bannerView;
    }

    public int getId() {
        return id;
    }

    public boolean isAdReady() {
        return false;
    }

    public void stopAccelerometer() {
    }

    public void requestAd() {
        UiThreadHandler.post(() -> {
            for (GSAdListener l : listeners) l.onFailedToFetchAd(gsAd, GSAdErrorCode.NO_FILL);
        });
    }

    public void showAdWebView() {
        getWebView().setVisibility(View.VISIBLE);
    }
}
