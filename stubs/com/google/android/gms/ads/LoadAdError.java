// Stand-in for the Google Mobile Ads SDK (not rebuilt; no ad is ever served): why a load failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The SDK's code for a request that got no ad. */
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
