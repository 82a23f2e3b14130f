package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

public class WhisperLinkUtil {

    /**
     * Bits of Description.security beyond Security.EXTERNAL_ENCRYPTION: verified connections,
     * service-level encryption, callers signed by the platform's maker.
     */
    private static final int SECURITY_VERIFIED = 0x2;
    private static final int SECURITY_SERVICE_ENCRYPTION = 0x4;
    private static final int SECURITY_SIGNED_CALLERS = 0x8;

    public static boolean serviceRequiresVerification(Description description) {
        return (description.security & SECURITY_VERIFIED) != 0;
    }

    public static boolean serviceRequiresEncryption(Description description) {
        return (description.security & SECURITY_SERVICE_ENCRYPTION) != 0;
    }

    public static boolean serviceRequiresAmazonSigning(Description description) {
        return (description.security & SECURITY_SIGNED_CALLERS) != 0;
    }

    /**
     * @return the lowest authentication level of a device that may call the service: 1337 (this
     *         device or one of its account) for a LOCAL service, else 0
     */
    public static Integer getLowestAuthenticationLevel(Description description) {
        return description.accessLevel == AccessLevel.LOCAL.getValue() ? 1337 : 0;
    }

    /**
     * @return the data a token for the service must carry verified ("key:value" tags separated by
     *         commas), null when there is none
     */
    public static String buildVerificationData(Description description) {
        if (serviceRequiresAmazonSigning(description)) {
            return "sid:" + description.sid + ",aa:1";
        }
        return null;
    }
}
