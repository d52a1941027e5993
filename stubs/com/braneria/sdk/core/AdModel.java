// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): an ad's state, its web view and
// its listeners.
package com.braneria.sdk.core;

import android.content.Context;

import com.braneria.sdk.GSAd;
import com.braneria.sdk.GSAdListener;
import com.braneria.sdk.core.mraid.AdPosition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdModel {
    private final Context context;
    private final AdWebView webView;
    protected final List<GSAdListener> listeners = new CopyOnWriteArrayList<>();
    protected GSAd gsAd;
    private boolean expanded;

    public AdModel(Context context) {
        this.context = context;
        webView = new AdWebView(context);
    }

    public AdWebView getWebView() {
        return webView;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public Context getActivityContext() {
        return context;
    }

    public void addListener(GSAdListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GSAdListener listener) {
        listeners.remove(listener);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void fireMraidError(String message, String action) {
        Log.e("MRAID error in " + action + ": " + message);
    }

    public void onClickthroughFailure() {
        Log.e("click-through failed");
    }

    public void fireAdExpansion() {
        for (GSAdListener l : listeners) l.onAdExpansion(gsAd);
    }

    public void fireAdCollapse() {
        for (GSAdListener l : listeners) l.onAdCollapse(gsAd);
    }

    public void fireAdResize(AdPosition position) {
        for (GSAdListener l : listeners) {
            l.onAdResize(gsAd, position.getWidth(), position.getHeight(), position.getX(), position.getY());
        }
    }

    public void fireImageSaved() {
        Log.d("image saved");
    }
}
