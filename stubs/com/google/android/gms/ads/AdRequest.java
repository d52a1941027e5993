// Stand-in for the Google Mobile Ads SDK (not rebuilt; no ad is ever served): the request of a load.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps network extras and test device ids; unlike the SDK, whose loads use the request, this
 * stub's loads ignore it.
 */
public class AdRequest {
    final Map<Class<?>, Bundle> networkExtras;
    final Set<String> testDevices;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
        testDevices = builder.testDevices;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final Set<String> testDevices = new HashSet<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
