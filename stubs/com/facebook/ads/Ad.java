// Stand-in for Facebook Audience Network (not rebuilt; no ad is ever served): an ad.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
