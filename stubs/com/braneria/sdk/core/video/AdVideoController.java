// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): plays an ad's video and answers the
// creative's questions about it.
package com.braneria.sdk.core.video;

import android.webkit.JavascriptInterface;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.BannerView;

public abstract class AdVideoController implements AdVideoListener {
    protected final AdModel adModel;
    protected AdVideoView videoView;
    protected BannerView bannerView;

    protected AdVideoController(AdModel adModel) {
        this.adModel = adModel;
    }

    public void setBannerView(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @JavascriptInterface
    public abstract void play(String uri);

    protected void onVideoExit() {
        if (bannerView != null) bannerView.setVisibility(android.view.View.VISIBLE);
    }

    @JavascriptInterface
    public int getCurrentTime() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    @JavascriptInterface
    public boolean canPause() {
        return videoView != null && videoView.canPause();
    }

    @JavascriptInterface
    public boolean canSeekBackward() {
        return videoView != null && videoView.canSeekBackward();
    }

    @JavascriptInterface
    public boolean canSeekForward() {
        return videoView != null && videoView.canSeekForward();
    }

    @JavascriptInterface
    public int getBufferPercentage() {
        return videoView == null ? 0 : videoView.getBufferPercentage();
    }

    @JavascriptInterface
    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    @JavascriptInterface
    public int getDuration() {
        return videoView == null ? 0 : videoView.getDuration();
    }

    public void onCompletion() {
    }

    public void onPause() {
    }

    public void onPlay() {
    }

    public void onPrepared() {
    }

    public void onTimeUpdate() {
    }

    public void onTouchCancel() {
    }

    public void onTouchEnd() {
    }

    public void onTouchMove() {
    }

    public void onTouchStart() {
    }
}
