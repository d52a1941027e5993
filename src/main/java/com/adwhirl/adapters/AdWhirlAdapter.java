package com.adwhirl.adapters;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Base of the banner adapters: handle() requests one banner of the ration's network and reports
 * back to the layout.
 */
public abstract class AdWhirlAdapter {
    protected final WeakReference<AdWhirlLayout> adWhirlLayoutReference;
    protected final Ration ration;

    public AdWhirlAdapter(AdWhirlLayout adWhirlLayout, Ration ration) {
        adWhirlLayoutReference = new WeakReference<>(adWhirlLayout);
        this.ration = ration;
    }

    public abstract void handle();

    /** The banner is ready: the layout shows it and schedules the next one. */
    protected void reportSuccess(AdWhirlLayout.ViewAdRunnable viewAdRunnable) {
        AdWhirlLayout layout = adWhirlLayoutReference.get();
        if (layout != null) layout.onAdReady(this, viewAdRunnable);
    }

    /** No banner: the layout tries the next ration. */
    protected void reportFailure() {
        AdWhirlLayout layout = adWhirlLayoutReference.get();
        if (layout != null) layout.rollover();
    }

    /** The layout replaced this adapter's view. */
    public void didRemoveView() {
    }
}
