// Stand-in for Facebook Audience Network (not rebuilt; no ad is ever served): initialising completes on the main
// thread after the call returns.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AudienceNetworkAds {
    public interface InitResult {
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            InitListener l = listener;
            if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onInitialized(new InitResult() {}));
        }
    }
}
