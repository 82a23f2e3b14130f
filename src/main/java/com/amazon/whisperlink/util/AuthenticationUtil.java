package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.Description;

public class AuthenticationUtil {

    /**
     * Decides a token check from the service alone where it can.
     *
     * @param description the service called, null when this device does not have it
     * @return NOT_AUTHORIZED for an unknown service, SUCCESS at level 0 when neither the service nor
     *         the caller asks for a level, else null (the token must be checked)
     */
    public static AuthResult checkServiceDescription(Description description, int requiredLevel) {
        if (description == null) {
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
        }
        if (requiredLevel <= 0 && WhisperLinkUtil.getLowestAuthenticationLevel(description).intValue() == 0) {
            return new AuthResult(AuthResultCode.SUCCESS, 0);
        }
        return null;
    }
}
