// Stand-in for the Google Mobile Ads SDK (not rebuilt; no ad is ever served): the state of each mediation adapter.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
