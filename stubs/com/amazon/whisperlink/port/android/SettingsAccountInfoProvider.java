package com.amazon.whisperlink.port.android;

import android.content.SharedPreferences;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.thrift.TException;

/**
 * Stand-in for the device account, a sign-in service. The secrets of the household and of the
 * account are the platform settings "household.secret" and "account.secret"; without a secret the
 * device has no household or account. A proof is the HMAC of both transport keys and the nonce
 * under the secret, so two devices with the same secret prove it to each other. The account hint
 * that the device shows others is a short one-way hash of the account secret.
 */
public class SettingsAccountInfoProvider implements AccountInfoProvider {
    public static final String SETTING_HOUSEHOLD_SECRET = "household.secret";
    public static final String SETTING_ACCOUNT_SECRET = "account.secret";

    private final SharedPreferences settings;

    public SettingsAccountInfoProvider(SharedPreferences settings) {
        this.settings = settings;
    }

    @Override
    public String generateEncryptedHouseholdInfo(String initiatorKey, String responderKey, long nonce)
            throws TException {
        return proof(SETTING_HOUSEHOLD_SECRET, initiatorKey, responderKey, nonce);
    }

    @Override
    public String generateEncryptedAccountInfo(String initiatorKey, String responderKey, long nonce)
            throws TException {
        return proof(SETTING_ACCOUNT_SECRET, initiatorKey, responderKey, nonce);
    }

    @Override
    public boolean sameHousehold(String hashed, String initiatorKey, String responderKey, long nonce)
            throws TException {
        String own = proof(SETTING_HOUSEHOLD_SECRET, initiatorKey, responderKey, nonce);
        return own != null && own.equals(hashed);
    }

    @Override
    public boolean sameAccount(String hashed, String initiatorKey, String responderKey, long nonce)
            throws TException {
        String own = proof(SETTING_ACCOUNT_SECRET, initiatorKey, responderKey, nonce);
        return own != null && own.equals(hashed);
    }

    /**
     * @return the hint of the account: 16 hex digits of the SHA-256 of its secret; null without one
     */
    public String getAccountHint() {
        String secret = settings.getString(SETTING_ACCOUNT_SECRET, null);
        if (StringUtil.isEmpty(secret)) {
            return null;
        }
        try {
            return String.format("%016x", ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
                    .digest(secret.getBytes(StandardCharsets.UTF_8))).getLong());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String proof(String setting, String initiatorKey, String responderKey, long nonce) throws TException {
        String secret = settings.getString(setting, null);
        if (StringUtil.isEmpty(secret)) {
            return null;
        }
        return EncryptionUtil.hmacEncrypt(new String[]{initiatorKey, responderKey}, nonce,
                secret.getBytes(StandardCharsets.UTF_8));
    }
}
