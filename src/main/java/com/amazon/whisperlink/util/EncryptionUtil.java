package com.amazon.whisperlink.util;

import com.amazon.whisperlink.transport.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    private static final String HMAC_ALG = "HmacSHA256";

    public static final SecureRandom randomGenerator = new SecureRandom();

    /**
     * HMAC-SHA256 with the given key over the parts in order, then the nonce in decimal, as
     * padded Base64.
     */
    public static String hmacEncrypt(String[] parts, long nonce, byte[] key)
            throws EncryptionException {
        try {
            Mac mac = Mac.getInstance(HMAC_ALG);
            mac.init(new SecretKeySpec(key, HMAC_ALG));
            for (String part : parts) {
                mac.update(part.getBytes(StandardCharsets.UTF_8));
            }
            mac.update(Long.toString(nonce).getBytes(StandardCharsets.UTF_8));
            return base64Encode(mac.doFinal());
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Standard padded Base64 on one line.
     */
    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
