/*
 * Builds one process-wide TLS SSLContext whose trust decision first consults a key store holding
 * two certificates loaded from the app's raw resources and, when that rejects a chain, falls back
 * to the platform's default trust store. getSSLContext creates the context lazily on the first
 * call while holding the class lock, then caches it in a static field so later calls return the
 * same instance. The nested record joins the two X509 trust managers: client and server checks try
 * the custom one first and consult the default only on its CertificateException. Its
 * accepted-issuer list is the union of both.
 */
package com.adwhirl.util;

import android.annotation.SuppressLint;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLHelper {

    /**
     * Null until a call to getSSLContext finishes without error; if setup throws it stays null, so
     * the next call starts over from scratch.
     */
    private static SSLContext sslContext;

    /**
     * Synchronized on the class so concurrent first calls cannot build two contexts; any failure
     * during setup is wrapped in a RuntimeException instead of returning null.
     */
    public static synchronized SSLContext getSSLContext() {
        if (sslContext == null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and null password creates an empty key store, which
                // must happen before entries can be added.
                keyStore.load(null, null);
                int[] raws = {R.raw.root, R.raw.r3};

                for (int raw : raws) {
                    InputStream caInput = AdWhirlManager.getAppContext().getResources().openRawResource(raw);

                    // Each resource is parsed as one X.509 certificate and stored under its
                    // resource id turned into a string, so the two entries get distinct aliases.
                    Certificate ca = cf.generateCertificate(caInput);

                    // Add the CA to the KeyStore of trusted CAs
                    keyStore.setCertificateEntry(Integer.toString(raw), ca);
                    caInput.close();
                }
                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory customTrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
                customTrustManagerFactory.init(keyStore);

                // Create System TrustManager
                TrustManagerFactory systemTrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                systemTrustManagerFactory.init((KeyStore)null);

                // Get hold of the custom and default trust managers
                X509TrustManager customTm = (X509TrustManager) customTrustManagerFactory.getTrustManagers()[0];
                // Only the first trust manager of each factory is used, cast to X509TrustManager.
                X509TrustManager systemTm = (X509TrustManager) systemTrustManagerFactory.getTrustManagers()[0];

                X509TrustManager delegatedTrustManager = new DelegatingTrustManager(customTm, systemTm);

                // Create an SSLContext that uses our TrustManager
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key managers and a null SecureRandom leave those parts to the installed
                // providers' defaults; only the trust side is customized.
                sc.init(null, new TrustManager[]{delegatedTrustManager}, null);

                // Assigned only after every step has succeeded, so a partial failure never leaves
                // a half-built context cached.
                sslContext = sc;
            } catch (Exception e) {
                throw new RuntimeException("Could not initialize SSLContext", e);
            }
        }

        return sslContext;
    }

    /**
     * Trusts a chain if either the custom trust manager or the system default one accepts it.
     */
    @SuppressLint("CustomX509TrustManager")
    private record DelegatingTrustManager(X509TrustManager customTrustManager,
                                          X509TrustManager defaultTrustManager
    ) implements X509TrustManager {

        private DelegatingTrustManager {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // When the custom store rejects the chain, the default store decides, and its
            // CertificateException reaches the caller; a chain fails only when both reject it.
            try {
                customTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Same fallback as for client chains: a server chain anchored in one of the bundled
            // certificates passes at the first call, while one anchored only in the system store
            // throws there and is accepted by the second.
            try {
                customTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return concatenate(customTrustManager.getAcceptedIssuers(), defaultTrustManager.getAcceptedIssuers());
        }

        /**
         * Copies the custom issuers first, then the defaults, into a list sized to their combined
         * length; certificates present in both arrays appear twice.
         */
        private X509Certificate[] concatenate(X509Certificate[] certs, X509Certificate[] defaults) {
            List<X509Certificate> resultList = new ArrayList<>(certs.length + defaults.length);
            Collections.addAll(resultList, certs);
            Collections.addAll(resultList, defaults);
            return resultList.toArray(new X509Certificate[resultList.size()]);
        }
    }
}
