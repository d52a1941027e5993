/*
 * Banner ad view that wraps a BannerAd and optionally cross-fades between ads on refresh. With
 * visibilityHandled set, refresh plays an exit animation whose end triggers requestAd; a listener
 * registered on the ad then posts the entry animation and shows the new web view once the ad is
 * fetched. Without it, any pending animation and that listener are dropped and the ad is requested
 * at once. setBannerAd must run first, since most calls do nothing, or fail, while no ad is set.
 */
package com.braneria.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdErrorCode;
import com.braneria.sdk.GSAdListener;

public abstract class BannerView extends AdView implements GSAd {
    private BannerAd ad;
    private BannerAdListener animationAdListener;
    private Animation animateIn;
    private boolean autoload;
    
    public BannerView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        if (attributeSet != null) {
            // Reads the autoload flag from this library's XML namespace, defaulting to true when
            // the attribute is absent; views created without attributes keep false.
            autoload = attributeSet.getAttributeBooleanValue("http://schemas.android.com/apk/lib/com.braneria.sdk", "autoload", true);
        }
    }
    
    private void setAnimationIn(Animation animateIn) {
        if (animateIn != null) {
            this.animateIn = animateIn;
        } else {
            // Default entry is a fade from fully transparent to opaque over 500 ms, with fillAfter
            // keeping the opaque end state.
            this.animateIn = new AlphaAnimation(0.0f, 1.0f);
            this.animateIn.setDuration(500L);
            this.animateIn.setFillAfter(true);
        }
        // Registers the fetch listener only once, so repeated animated refreshes don't stack
        // duplicate listeners on the ad.
        if (animationAdListener == null) {
            animationAdListener = new BannerAdListener();
            addListener(animationAdListener);
        }
    }
    
    private void setupVideoController() {
        if (ad != null) {
            ad.videoController.setBannerView(this);
        }
    }
    
    private void startAnimationOut(Animation animateOut) {
        if (animateOut != null) {
            animateOut.setAnimationListener(new BannerAnimationListener());
            startAnimation(animateOut);
        } else {
            // Default exit mirrors the entry fade, 1.0 to 0.0 alpha over 500 ms, staying hidden
            // until the new ad animates in.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500L);
            animation.setFillAfter(true);
            animation.setAnimationListener(new BannerAnimationListener());
            this.startAnimation(animation);
        }
    }
    
    private void stopAnimating() {
        if (animationAdListener != null) {
            // Cancels any running fade and drops the fetch listener so a plain refresh doesn't
            // replay the entry animation.
            clearAnimation();
            removeListener(animationAdListener);
            animationAdListener = null;
        }
    }
    
    public void addListener(GSAdListener listener) {
        if (ad != null) {
            ad.addListener(listener);
        }
    }
    
    protected BannerAd getAd() {
        return ad;
    }
    
    protected boolean getAutoload() {
        return autoload;
    }
    
    @Override
    public int getId() {
        return ad.getId();
    }
    
    @Override
    public boolean isAdReady() {
        return ad == null ? false : ad.isAdReady();
    }
    
    public void refresh() {
        refresh( false, null, null );
    }
    
    public void refresh(Animation animateIn, Animation animateOut) {
        refresh( true, animateIn, animateOut);
    }
    
    public void refresh(boolean visibilityHandled) {
        refresh( visibilityHandled, null, null );
    }
    
    public void refresh(boolean visibilityHandled, Animation animateIn, Animation animateOut) {
        if (ad != null) {
            // The accelerometer is stopped and the video controller relinked to this view before
            // each new request.
            ad.stopAccelerometer();
            setupVideoController();
            ad.visibilityHandled = visibilityHandled;
            if (visibilityHandled) {
                setAnimationIn(animateIn);
                startAnimationOut(animateOut);
            } else {
                stopAnimating();
                ad.requestAd();
            }
        }
    }
    
    public void removeListener(GSAdListener listener) {
        if (ad != null) {
            ad.removeListener(listener);
        }
    }
    
    protected void setBannerAd(BannerAd ad) {
        // Order matters: the field is stored, the web view attached through AdView, the ad pointed
        // back at this view, and only then the video controller wired, since that step reads the
        // stored ad.
        this.ad = ad;
        super.setAd(this.ad);
        this.ad.setBannerView(this);
        setupVideoController();
    }
    
    private class BannerAdListener implements GSAdListener {
        @Override
        public void onAdClickthrough(GSAd ad) { }
        @Override
        public void onAdCollapse(GSAd ad) { }
        @Override
        public void onAdDismissal(GSAd ad) { }
        @Override
        public void onAdExpansion(GSAd ad) { }
        @Override
        public void onAdResize(GSAd ad, int width, int height, int offsetX, int offsetY) { }
        @Override
        public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) { }
        
        @Override
        public void onFetchedAd(GSAd gsad) {
            final BannerView banner = BannerView.this;
            post(new Runnable() {
                @Override
                public void run() {
                    banner.startAnimation(banner.animateIn);
                    banner.ad.visibilityHandled = false;
                    banner.ad.showAdWebView();
                }
            });
        }
    }
    
    private class BannerAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Requests the next ad only after the fade-out ends, then detaches itself so a
            // caller-supplied animation reused later won't fire a second request.
            ad.requestAd();
            animation.setAnimationListener(null);
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
        @Override
        public void onAnimationStart(Animation animation) { }
    }
}
