package com.amazon.whisperlink.port.android;

import android.content.SharedPreferences;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.StringUtil;

import java.nio.charset.StandardCharsets;

import org.apache.thrift.TException;

/**
 * Stand-in for the device account, a sign-in service. The secrets of the household and of the
 * account are the platform settings "household.secret" and "account.secret"; without a secret the
 * device has no household or account. A proof is the HMAC of both transport keys and the nonce
 * under the secret, so two devices with the same secret prove it to each other.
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

    private String proof(String setting, String initiatorKey, String responderKey, long nonce) throws TException {
        String secret = settings.getString(setting, null);
        if (StringUtil.isEmpty(secret)) {
            return null;
        }
        return EncryptionUtil.hmacEncrypt(new String[]{initiatorKey, responderKey}, nonce,
                secret.getBytes(StandardCharsets.UTF_8));
    }
}
