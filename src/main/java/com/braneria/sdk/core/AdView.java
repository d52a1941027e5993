/*
 * Hosts an ad model's web view as a child of a RelativeLayout, linking at most one model at a
 * time: setAd attaches a model only when none is linked, and unlinkAd detaches its view and clears
 * the link so another can be set.
 */
package com.braneria.sdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class AdView extends RelativeLayout {
    private AdModel adModel;
    
    public AdView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }
    
    public AdView(Context context, AdModel adModel) {
        this(context, null, 0);
        this.adModel = adModel;
        // The web view is attached at construction, so no later setAd call is needed for this
        // path.
        addView(adModel.getWebView());
    }
    
    protected void setAd(AdModel adModel) {
        // A second call while a model is linked is ignored; call unlinkAd first to swap ads.
        if (this.adModel == null) {
            addView(adModel.getWebView());
            this.adModel = adModel;
        }
    }
    
    public void unlinkAd() {
        removeView(adModel.getWebView());
        this.adModel = null;
    }
}
