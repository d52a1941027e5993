/*
 * Wraps the Google Mobile Ads rewarded-video object for the manager that created it.
 * loadRewardedVideoAd creates the ad object on first use, registers itself as its listener and
 * requests an ad, and a finished load is shown at once. Reward, close and load-failure events are
 * forwarded to the manager and the other listener events are ignored. pause, resume and destroy
 * pass the stored context to the ad object.
 */
package com.adwhirl.adapters;

import android.content.Context;

import com.adwhirl.RewardedVideoAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class AdmobRewardedVideoAdapter implements RewardedVideoAdListener {

    private final Context context;
    private final RewardedVideoAdManager caller;
    private final String key;
    private RewardedVideoAd mAd;

    // constructor
    public AdmobRewardedVideoAdapter(Context context, String key, RewardedVideoAdManager caller) {
        this.caller = caller;
        this.key = key;
        this.context = context;
    }

    /**
     * Create and load Admob rewarded video ad
     */
    public void loadRewardedVideoAd() {
        // initialization
        if (mAd == null) {
            // Created lazily and reused across loads until destroy or a failed request clears it.
            mAd = MobileAds.getRewardedVideoAdInstance(context);
            mAd.setRewardedVideoAdListener(this);
        }

        // request ad
        try {
            final AdRequest.Builder builder = new AdRequest.Builder();
            // Requests from these registered test devices receive test ads instead of live ones.
            builder.addTestDevice("5F0B0D4B793A7AE22B1CDFB5FD896930");
            builder.addTestDevice("CE1F7CB7EB52644C156F8E0590906B8D");
            builder.addTestDevice("A6B6B6D7231390D7519ACC56CFB1014B");
            builder.addTestDevice("D07302C6AC9269E6028444BF4FF0D349");
            builder.addTestDevice("A7AF71C9EB9B2C49DB7CF005C163EB8A");
            builder.addTestDevice("460EB3E07E4F8E9DBF038F8B79ADC7AE");
            builder.addTestDevice("5715F7028F7A2D242EDFCF79F87BE5DA");
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

            mAd.loadAd(key, builder.build());
        } catch (final Throwable ex) {
            // Clearing the ad makes the next load call fetch and register a fresh instance; the
            // manager hears of the failure just as it does for an asynchronous load error.
            mAd = null;
            AdWhirlUtil.NonFatalError.collectReport("Error in Rewarded video AD init", ex);
            caller.onFailedToLoad();
        }
    }

    private void showRewardedVideoAd() {
        if (mAd.isLoaded()) mAd.show();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        caller.onRewarded();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        caller.onAdClosed();
    }


    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        caller.onFailedToLoad();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Loading and showing are chained, so every successful load is displayed immediately.
        showRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    public void pause() {
        if (mAd != null) mAd.pause(context);
    }

    public void resume() {
        if (mAd != null) mAd.resume(context);
    }

    public void destroy() {
        if (mAd != null) mAd.destroy(context);
        // Null afterwards, so pause and resume do nothing until the next load creates a new
        // instance.
        mAd = null;
    }
}
