/*
 * Defines nine authorization outcome codes as fixed instances of a class with a private
 * constructor, each carrying the int sent on the wire. It converts from that int, or from the
 * constant's name, back to the shared instance. No other instances are built here, so callers such
 * as AuthResult.equals compare codes by reference.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class AuthResultCode implements TEnum, Serializable {
    public static final AuthResultCode INVALID_AUTHORIZATION_RECORD = new AuthResultCode(5);
    public static final AuthResultCode INVALID_NONCE = new AuthResultCode(6);
    public static final AuthResultCode NOT_AUTHORIZED = new AuthResultCode(3);
    public static final AuthResultCode NO_AUTHORIZATION_RECORD = new AuthResultCode(4);
    public static final AuthResultCode REQUEST_TIMEOUT = new AuthResultCode(2);
    public static final AuthResultCode SUCCESS = new AuthResultCode(0);
    public static final AuthResultCode UNKNOWN_DEVICE = new AuthResultCode(8);
    public static final AuthResultCode UNKNOWN_FAILURE = new AuthResultCode(7);
    public static final AuthResultCode USER_REJECTED = new AuthResultCode(1);
    /**
     * The number AuthResult writes on the wire and uses as the ordering key in compareTo.
     */
    private final int value;

    private AuthResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps 0 through 8 to their constants; any other value yields null rather than an exception,
     * and AuthResult.read stores that null as an absent result.
     */
    public static AuthResultCode findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return USER_REJECTED;
            case 2:
                return REQUEST_TIMEOUT;
            case 3:
                return NOT_AUTHORIZED;
            case 4:
                return NO_AUTHORIZATION_RECORD;
            case 5:
                return INVALID_AUTHORIZATION_RECORD;
            case 6:
                return INVALID_NONCE;
            case 7:
                return UNKNOWN_FAILURE;
            case 8:
                return UNKNOWN_DEVICE;
            default:
                return null;
        }
    }

    /**
     * Matches exact, case-sensitive constant names, so "success" is not found; a null or unknown
     * name returns null, since "SUCCESS".equals(null) is false.
     */
    public static AuthResultCode findByName(String name) {
        if ("SUCCESS".equals(name)) {
            return SUCCESS;
        }
        if ("USER_REJECTED".equals(name)) {
            return USER_REJECTED;
        }
        if ("REQUEST_TIMEOUT".equals(name)) {
            return REQUEST_TIMEOUT;
        }
        if ("NOT_AUTHORIZED".equals(name)) {
            return NOT_AUTHORIZED;
        }
        if ("NO_AUTHORIZATION_RECORD".equals(name)) {
            return NO_AUTHORIZATION_RECORD;
        }
        if ("INVALID_AUTHORIZATION_RECORD".equals(name)) {
            return INVALID_AUTHORIZATION_RECORD;
        }
        if ("INVALID_NONCE".equals(name)) {
            return INVALID_NONCE;
        }
        if ("UNKNOWN_FAILURE".equals(name)) {
            return UNKNOWN_FAILURE;
        }
        if ("UNKNOWN_DEVICE".equals(name)) {
            return UNKNOWN_DEVICE;
        }
        return null;
    }
}
