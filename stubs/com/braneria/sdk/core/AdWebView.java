// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): the web view that shows an ad's creative.
package com.braneria.sdk.core;

import android.content.Context;
import android.webkit.WebView;

public class AdWebView extends WebView {
    public AdWebView(Context context) {
        super(context);
    }
}
