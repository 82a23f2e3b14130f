/*
 * Creates, under the app's files directory, a BKS keystore holding a freshly made RSA key pair
 * with a self-signed certificate, and an empty BKS truststore. getKeyStorePath and
 * getTrustStorePath return the cached File if there is one, otherwise an existing file, otherwise
 * a newly generated one. Both stores are protected by the password from getPassword, which is
 * built from the device serial and the package name. The File fields and the password map are
 * static and shared by all callers in the process. The clear methods delete the file and reset the
 * cache, so the next get generates the store again.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;
import android.os.Build;

import com.amazon.whisperlink.util.EncryptionUtil;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyStoreGenerator {
    private static final String TAG = "KeyStoreGenerator";
    private static final String KEY_GEN_ALG = "RSA";
    private static final String SIGNATURE_ALG = "SHA256WithRSA";
    private static final String KEYSTORE_TYPE = "BKS";
    private static final String KEYSTORE_NAME = "KeyStore.ks";
    private static final String TRUSTSTORE_NAME = "TrustStore.ks";
    private static final String KEYSTORE_ROOT = "keystores";
    private static final String WP_KEY_ENTRY_ALIAS = "wpmain";
    private static final String COMMON_NAME = "WP";
    private static final String ORG = "ExampleCorp";
    private static final String ORG_UNIT = "DevUnit";
    private static final String LOCALITY = "Springfield";
    private static final String STATE = "CA";
    private static final String COUNTRY_CODE = "USA";
    /**
     * Keyed by package name; two threads that miss at the same time each compute the same value,
     * so the later put changes nothing.
     */
    private static Map<String, String> pwdMap = new ConcurrentHashMap<>();
    /**
     * Null until the first getKeyStorePath call, and reset only by clearKeyStore.
     */
    private static File keystoreFile;
    private static File truststoreFile;

    // Store password derived from the device serial and the application package name
    static String getPassword(Context context) {
        String applicationId = context.getApplicationInfo().packageName;
        String pwd = pwdMap.get(applicationId);
        if (pwd == null) {
            // The empty-string prefix forces string concatenation, so a null SERIAL becomes the
            // text "null"; the four big-endian bytes of the 32-bit hash are what gets encoded.
            int hashCode = ("" + Build.SERIAL + applicationId).hashCode();
            pwd = EncryptionUtil.base64Encode(ByteBuffer.allocate(4).putInt(hashCode).array());
            pwdMap.put(applicationId, pwd);
        }

        return pwd;
    }

    static File getKeyStorePath(Context context) throws Exception {
        // Only the cache is checked; once it is set, a file deleted outside clearKeyStore is not
        // noticed.
        if (keystoreFile == null) {
            File ksFile = new File(getKeyStoreRoot(context), KEYSTORE_NAME);
            // An existing file is returned as it is, without checking that it opens with the
            // current password.
            if (!ksFile.exists()) {
                String password = getPassword(context);
                keystoreFile = generateKeyStore(context, password, COMMON_NAME, ORG, ORG_UNIT, LOCALITY, STATE, COUNTRY_CODE);
            } else {
                keystoreFile = ksFile;
            }
        }

        return keystoreFile;
    }

    static File getTrustStorePath(Context context) throws Exception {
        if (truststoreFile == null) {
            File tsFile = new File(getKeyStoreRoot(context), TRUSTSTORE_NAME);
            if (!tsFile.exists()) {
                String password = getPassword(context);
                // Passing null certificates produces an empty truststore.
                truststoreFile = generateTrustStore(context, password, null);
            } else {
                truststoreFile = tsFile;
            }
        }

        return truststoreFile;
    }

    /**
     * Calls the getter first, which generates the store when none exists, so clearing when nothing
     * is there creates a keystore and then deletes it; the result of delete is ignored.
     */
    static void clearKeyStore(Context context) throws Exception {
        getKeyStorePath(context).delete();
        keystoreFile = null;
    }

    static void clearTrustStore(Context context) throws Exception {
        getTrustStorePath(context).delete();
        truststoreFile = null;
    }

    /**
     * The result of mkdirs is not checked; the test below decides, returning the path only if it
     * exists and is not a regular file, and throwing FileNotFoundException otherwise.
     */
    private static File getKeyStoreRoot(Context context) throws FileNotFoundException {
        File parent = new File(context.getFilesDir(), KEYSTORE_ROOT);
        if (!parent.exists()) {
            parent.mkdirs();
        }

        if (parent.exists() && !parent.isFile()) {
            return parent;
        } else {
            throw new FileNotFoundException(parent.getAbsolutePath() + "directory not found");
        }
    }

    private static File generateKeyStore(Context context, String storepass, String commonName, String org, String orgUnit, String locality, String state, String countryCode) throws Exception {
        // Adding a provider that is already installed leaves the list unchanged, so repeated calls
        // do not stack providers.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator keygen = KeyPairGenerator.getInstance(KEY_GEN_ALG);
        keygen.initialize(2048);
        KeyPair keypair = keygen.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        // Loading from null starts an empty keystore instead of reading one.
        keyStore.load(null);
        PublicKey pubKey = keypair.getPublic();
        char[] password = storepass.toCharArray();
        // The chain holds a single certificate, signed by the private key of the same pair whose
        // public key it carries.
        X509Certificate[] chain = new X509Certificate[]{makeCertificate(keypair.getPrivate(), pubKey, commonName, org, orgUnit, locality, state, countryCode)};
        keyStore.setKeyEntry(WP_KEY_ENTRY_ALIAS, keypair.getPrivate(), password, chain);
        File keystoreFile = new File(getKeyStoreRoot(context), KEYSTORE_NAME);
        FileOutputStream fos = null;

        try {
            // Overwrites any existing keystore file; the finally block closes the stream even when
            // store throws.
            fos = new FileOutputStream(keystoreFile);
            keyStore.store(fos, password);
        } finally {
            if (fos != null) {
                fos.close();
            }

        }

        return keystoreFile;
    }

    private static File generateTrustStore(Context context, String storepass, Certificate[] trustedCerts) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        keyStore.load(null);
        if (trustedCerts != null) {
            for (Certificate cert : trustedCerts) {
                // Each entry's alias is the certificate's own text form.
                keyStore.setCertificateEntry(cert.toString(), cert);
            }
        }

        char[] password = storepass.toCharArray();
        File trustStoreFile = new File(getKeyStoreRoot(context), TRUSTSTORE_NAME);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(trustStoreFile);
            keyStore.store(fos, password);
        } finally {
            if (fos != null) {
                fos.close();
            }

        }

        return trustStoreFile;
    }

    /**
     * Issuer and subject are built from the same fields, giving the self-signed name pair.
     */
    private static X509Certificate makeCertificate(PrivateKey signingPrivateKey, PublicKey certPublicKey, String commonName, String org, String orgUnit, String locality, String state, String countryCode) throws Exception {
        X509Name issuer = new X509Name("CN=" + commonName + ", OU=" + orgUnit + ", O=" + org + ", L=" + locality + ", ST=" + state + ", C=" + countryCode);
        X509Name subject = new X509Name("CN=" + commonName + ", OU=" + orgUnit + ", O=" + org + ", L=" + locality + ", ST=" + state + ", C=" + countryCode);
        Calendar expiry = Calendar.getInstance();
        // The certificate expires 365 days after it is made.
        expiry.add(Calendar.DAY_OF_YEAR, 365);
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        // The serial is a random non-negative int below Integer.MAX_VALUE.
        certGen.setSerialNumber(BigInteger.valueOf(EncryptionUtil.randomGenerator.nextInt(Integer.MAX_VALUE)));
        certGen.setIssuerDN(issuer);
        certGen.setSubjectDN(subject);
        certGen.setPublicKey(certPublicKey);
        certGen.setNotBefore(new Date());
        certGen.setNotAfter(expiry.getTime());
        certGen.setSignatureAlgorithm(SIGNATURE_ALG);
        return certGen.generate(signingPrivateKey);
    }
}
