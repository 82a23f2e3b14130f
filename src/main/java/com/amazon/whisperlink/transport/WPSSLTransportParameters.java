package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Class that contains the parameters for configuring SSL.
 */
public class WPSSLTransportParameters {

    private static final String TAG = "WPSSLTransportParameters";
    private static final String TLS_PROTOCOL = "TLS";
    private static final String BKS_KEYSTORE = "BKS";

    public String protocol = TLS_PROTOCOL;
    public String keyManagerType = KeyManagerFactory.getDefaultAlgorithm();
    public String keyStoreType = BKS_KEYSTORE;
    public String trustManagerType = TrustManagerFactory.getDefaultAlgorithm();
    public String trustStoreType = BKS_KEYSTORE;
    public boolean clientAuth = false;
    public String keyStorePass;
    public String trustStorePass;
    public String[] cipherSuites;
    public boolean isKeyStoreSet = false;
    public boolean isTrustStoreSet = false;

    // Suites whose lower-case name contains any of these words are rejected.
    // By default suites with "null" in their name are rejected.
    public String[] rejectedSuites = new String[]{"null"};

    /**
     * Empty constructor, all variables will have to be set later explicitly or default values will be used.
     */
    public WPSSLTransportParameters() {
    }

    /**
     * Constructor that sets the protocol (TLS if null), the cipher suites and client auth.
     */
    public WPSSLTransportParameters(String protocol, String[] cipherSuites, boolean clientAuth) {
        if (protocol != null) this.protocol = protocol;

        if (cipherSuites != null) setCipherSuites(cipherSuites);
        this.clientAuth = clientAuth;
    }

    /**
     * Constructor that sets the protocol (TLS if null), disables client auth, and enables the specified list of ciphers.
     */
    public WPSSLTransportParameters(String protocol, String[] cipherSuites) {
        this(protocol, cipherSuites, false);
    }

    /**
     * Setting up the keystore with the correct password.
     *
     * @param keyStorePass Password to access the key.
     * @param keyMgrType   Key Manager to use.
     * @param keyStoreType Type of the keystore file.
     */
    public void setKeyStore(String keyStorePass, String keyMgrType, String keyStoreType) {
        this.keyStorePass = keyStorePass;
        if (keyMgrType != null) this.keyManagerType = keyMgrType;
        if (keyStoreType != null) this.keyStoreType = keyStoreType;
        isKeyStoreSet = true;
    }

    /**
     * Setting up the keystore with the correct password (keymanager and keystore assume default types).
     *
     * @param keyStorePass Password to access the key.
     */
    public void setKeyStore(String keyStorePass) {
        this.setKeyStore(keyStorePass, null, null);
    }

    /**
     * Setting up the truststore with the correct password.
     *
     * @param trustStorePass Password to access the trust.
     * @param trustMgrType   Trust Manager to use.
     * @param trustStoreType Type of the truststore file.
     */
    public void setTrustStore(String trustStorePass, String trustMgrType,
                              String trustStoreType) {
        this.trustStorePass = trustStorePass;
        if (trustMgrType != null) this.trustManagerType = trustMgrType;
        if (trustStoreType != null) this.trustStoreType = trustStoreType;
        isTrustStoreSet = true;
    }

    /**
     * Setting up the trust store with the correct password (truststore assumes default types).
     *
     * @param trustStorePass Password to access the trust.
     */
    public void setTrustStore(String trustStorePass) {
        this.setTrustStore(trustStorePass, null, null);
    }

    /**
     * Sets whether client authentication is required.
     */
    public void requireClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }

    /**
     * Set the supported cipher suites, leaving out any suite that contains a word of {@link #rejectedSuites}.
     *
     * @param ciphers Desired cipher suites. See {@link javax.net.ssl.SSLSocket#setEnabledCipherSuites(String[])}
     */
    public void setCipherSuites(String[] ciphers) {
        List<String> suites = new ArrayList<>(ciphers.length);
        for (String suite: ciphers) {
            boolean rejected = false;
            for (String word: rejectedSuites) {
                if (suite.toLowerCase(Locale.ENGLISH).contains(word)) {
                    rejected = true;
                    Log.debug(TAG, "Rejected suite " + suite + " because it contains " + word);
                    break;
                }
            }

            if (!rejected) suites.add(suite);
        }

        this.cipherSuites = suites.toArray(new String[suites.size()]);
        Log.debug(TAG, "Added suites: " + suites);
    }
}
