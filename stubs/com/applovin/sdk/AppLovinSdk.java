// Stand-in for the AppLovin SDK (not rebuilt; no ad is ever served): every ad request ends, on the main
// thread after the call returns, in "no fill".
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    /** The SDK's code for a request that got no ad. */
    public static final int NO_FILL = 204;
    private static final AppLovinSdk instance = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public static void initializeSdk(Context context) {
    }

    public AdService getAdService() {
        return new AdService();
    }

    public static class AdService {
        public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.failedToReceiveAd(NO_FILL);
            });
        }
    }
}
