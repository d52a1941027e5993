// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): an ad as its listeners see it.
package com.braneria.sdk;

public interface GSAd {
    int getId();

    boolean isAdReady();
}
