/*
 * Thrift enum with two fixed instances, NONE (0) and EXTERNAL_ENCRYPTION (1), whose numeric value
 * is what travels on the wire.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class Security implements TEnum, Serializable {
    public static final Security NONE = new Security(0);
    public static final Security EXTERNAL_ENCRYPTION = new Security(1);
    private final int value;

    private Security(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps a wire value back to its constant; any value other than 0 or 1 yields null.
     */
    public static Security findByValue(int value) {
        switch (value) {
            case 0:
                return NONE;
            case 1:
                return EXTERNAL_ENCRYPTION;
            default:
                return null;
        }
    }
}
