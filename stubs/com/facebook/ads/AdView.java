// Stand-in for Facebook Audience Network (not rebuilt; no ad is ever served): a banner; every load ends, on the
// main thread after the call returns, in a "no fill" error.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, AdError.NO_FILL);
        });
    }

    public void disableAutoRefresh() {
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
