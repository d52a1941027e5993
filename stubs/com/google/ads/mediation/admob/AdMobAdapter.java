// Stand-in for the Google Mobile Ads SDK's AdMob adapter (not rebuilt): requests name it as the
// receiver of their network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
