// Stand-in for the Google Mobile Ads SDK (not rebuilt; no ad is ever served): the state of a mediation adapter.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    String getDescription();

    State getInitializationState();

    int getLatency();
}
