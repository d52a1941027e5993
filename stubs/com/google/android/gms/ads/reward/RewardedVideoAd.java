// Stand-in for the Google Mobile Ads SDK (not rebuilt; no ad is ever served): a rewarded video; every load ends, on
// the main thread after the call returns, in a "no fill" error.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);

    class NoFill implements RewardedVideoAd {
        private RewardedVideoAdListener listener;

        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        public void loadAd(String adUnitId, AdRequest request) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(LoadAdError.NO_FILL);
            });
        }

        public boolean isLoaded() {
            return false;
        }

        public void show() {
        }

        public void pause(Context context) {
        }

        public void resume(Context context) {
        }

        public void destroy(Context context) {
            listener = null;
        }
    }
}
