// Stand-in for the AppLovin SDK (not rebuilt; no ad is ever served): an ad.
package com.applovin.sdk;

public interface AppLovinAd {
}
