/*
 * Builds the key managers and the trust manager for JSSE from two BKS stores on the device, whose
 * file paths and shared password come from KeyStoreGenerator. getInstance returns a single
 * instance created when the class loads, and init must run once with an Android Context before
 * getKeyManagers returns anything but null. init sets up the trust side first, then loads the key
 * store. Each store that fails to load is cleared through KeyStoreGenerator and loaded once more.
 * Trust checks go through an inner manager that tests the leaf certificate against the local trust
 * store and passes any rejected chain to a second manager.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SecurityManagerFactory {

    private static final String TAG = "SecurityManagerFactory";

    private static final String KEY_STORE_TYPE = "BKS";

    private static final String TRUST_STORE_TYPE = "BKS";

    private static final String BKS_KEYSTORE = "BKS";

    /**
     * Static, and set only after the key managers are built, so an init that throws leaves it
     * false and a later init call runs the whole sequence again, trust manager setup included.
     */
    private static boolean isInitialized = false;

    private static final String KEY_MANAGER_TYPE = KeyManagerFactory
            .getDefaultAlgorithm();

    private static final String TRUST_MANAGER_TYPE = TrustManagerFactory
            .getDefaultAlgorithm();

    /**
     * Stays null until init reaches the key manager step without an exception.
     */
    private KeyManager[] keyManagers;

    /**
     * The one instance inside every array that getTrustManagers returns; init fills in its state.
     */
    private SecureX509TrustManager trustManager = new SecureX509TrustManager();

    private static SecurityManagerFactory instance = new SecurityManagerFactory();

    private SecurityManagerFactory() {

    }

    public synchronized static SecurityManagerFactory getInstance() {
        return instance;
    }

    /**
     * Opens a new stream on each call, and the caller must close it, as loadKeyStore does in its
     * finally block.
     */
    private static InputStream getKeyStore(Context context) throws Exception {
        File keystoreFile = KeyStoreGenerator.getKeyStorePath(context);

        InputStream inputStream = new FileInputStream(keystoreFile);

        return inputStream;
    }

    private static InputStream getTrustStore(Context context) throws Exception {
        File truststoreFile = KeyStoreGenerator.getTrustStorePath(context);

        InputStream inputStream = new FileInputStream(truststoreFile);

        return inputStream;
    }

    public KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    public TrustManager[] getTrustManagers() {
        // A fresh one-element array on each call, so a caller that writes into it cannot replace
        // the shared manager.
        return new X509TrustManager[]{trustManager};
    }

    /**
     * Synchronized with the static flag, so once a call succeeds, concurrent and later callers
     * return without repeating the setup.
     */
    public synchronized void init(Context context) {
        if (isInitialized) {
            return;
        }

        trustManager.init(context);

        try {
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KEY_MANAGER_TYPE);

            // loadKeyStore returns null instead of throwing when the file is missing or
            // unreadable; the stored data is then cleared and the load tried exactly once more.
            KeyStore keyStore = loadKeyStore(context);
            if (keyStore == null) {
                Log.warning(TAG, "Recreating keystore");
                KeyStoreGenerator.clearKeyStore(context);
                keyStore = loadKeyStore(context);
            }

            final char[] password = KeyStoreGenerator.getPassword(context).toCharArray();

            // The same password from KeyStoreGenerator opens the store file and unlocks its
            // private keys.
            keyManagerFactory.init(keyStore, password);
            this.keyManagers = keyManagerFactory.getKeyManagers();

            isInitialized = true;
            Log.info(TAG, "Finished initializing SecurityManagerFactory");
        } catch (Exception e) {
            Log.error(TAG, "Failed to initialize SecurityManagerFactory ", e);
        }
    }

    /**
     * Any failure while creating, opening or loading the store is logged and becomes a null
     * return, and the stream is closed on every path.
     */
    private KeyStore loadKeyStore(Context context) throws Exception {
        KeyStore keyStore = null;

        InputStream keyStoreInputStream = null;
        try {
            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);

            keyStoreInputStream = getKeyStore(context);
            keyStore.load(keyStoreInputStream, KeyStoreGenerator.getPassword(context).toCharArray());
        } catch (Exception e) {
            Log.error(TAG, "Failed to load keystore", e);
            keyStore = null;
        } finally {
            if (keyStoreInputStream != null) {
                try {
                    keyStoreInputStream.close();
                } catch (IOException ioe) {
                    Log.error(TAG,
                            "Failed to close keystore file while initializing TrustManagerFactory ",
                            ioe);
                }
            }
        }

        return keyStore;
    }

    /**
     * Pairs a trust manager built from the local trust store with a SimpleX509TrustManager that is
     * consulted when the first one rejects a chain.
     */
    private static class SecureX509TrustManager implements X509TrustManager {

        /**
         * Stays null if init throws or if the factory returns no X509TrustManager.
         */
        private X509TrustManager localTrustManager = null;

        private X509TrustManager simpleTrustManager = new SimpleX509TrustManager();

        public void init(Context context) {
            try {
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TRUST_MANAGER_TYPE);

                // Same clear-and-retry-once pattern as the key store, using the trust store path
                // and the same password.
                KeyStore trustStore = loadTrustStore(context);
                if (trustStore == null) {
                    Log.warning(TAG, "Recreating truststore");
                    KeyStoreGenerator.clearTrustStore(context);
                    trustStore = loadTrustStore(context);
                }

                trustManagerFactory.init(trustStore);

                final TrustManager[] trustManagers = trustManagerFactory
                        .getTrustManagers();
                if (trustManagers != null) {
                    // The loop stops at the first X509TrustManager, so any later managers from the
                    // factory are ignored.
                    for (TrustManager tm : trustManagers) {
                        if (tm instanceof X509TrustManager) {
                            localTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "Failed to initialize TrustManagerFactory ", e);
            }
        }

        private KeyStore loadTrustStore(Context context) throws Exception {
            KeyStore trustStore = null;

            InputStream truststoreInputStream = null;

            try {
                trustStore = KeyStore.getInstance(TRUST_STORE_TYPE);
                truststoreInputStream = getTrustStore(context);
                trustStore.load(truststoreInputStream,
                        KeyStoreGenerator.getPassword(context).toCharArray());
            } catch (Exception e) {
                Log.error(TAG, "Failed to load truststore", e);
                trustStore = null;
            } finally {
                if (truststoreInputStream != null) {
                    try {
                        truststoreInputStream.close();
                    } catch (IOException ioe) {
                        Log.error(TAG,
                                "Failed to close truststore file while initializing TrustManagerFactory ",
                                ioe);
                    }
                }
            }

            return trustStore;
        }

        public void checkClientTrusted(
                final X509Certificate[] x509Certificates, final String authType)
                throws CertificateException {
            // Only the first certificate of the chain, the peer's own, goes to the local manager.
            // If that check throws CertificateException, the full chain goes to
            // simpleTrustManager, and its result decides the call.
            try {
                localTrustManager.checkClientTrusted(
                        new X509Certificate[]{x509Certificates[0]}, authType);
            } catch (CertificateException e) {
                simpleTrustManager.checkClientTrusted(x509Certificates, authType);
            }
        }

        public void checkServerTrusted(
                final X509Certificate[] x509Certificates, final String authType)
                throws CertificateException {
            try {
                localTrustManager.checkServerTrusted(
                        new X509Certificate[]{x509Certificates[0]}, authType);
            } catch (CertificateException e) {
                simpleTrustManager.checkServerTrusted(x509Certificates, authType);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            // Issuers come only from the local trust store, not from the fallback manager.
            return localTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Both check methods log and return without throwing, and getAcceptedIssuers returns null.
     */
    private static class SimpleX509TrustManager implements X509TrustManager {
        public void checkClientTrusted(
                final X509Certificate[] x509Certificates, final String authType)
                throws CertificateException {
            Log.info(TAG, "SimpleX509TrustManager.checkClientTrusted");
        }

        public void checkServerTrusted(
                final X509Certificate[] x509Certificates, final String authType)
                throws CertificateException {
            Log.info(TAG, "SimpleX509TrustManager.checkServerTrusted");
        }

        public X509Certificate[] getAcceptedIssuers() {
            Log.info(TAG, "SimpleX509TrustManager.getAcceptedIssuers");
            return null;
        }
    }
}
