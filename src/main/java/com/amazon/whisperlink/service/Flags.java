/*
 * Enum-style wrapper over an int with one constant, REQUIRE_DEVICE_CONN_INFO, valued 1, which
 * findByValue maps back to that shared instance.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class Flags implements TEnum, Serializable {
    public static final Flags REQUIRE_DEVICE_CONN_INFO = new Flags(1);
    private final int value;

    private Flags(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static Flags findByValue(int value) {
        switch (value) {
            case 1:
                return REQUIRE_DEVICE_CONN_INFO;
            default:
                // Any other value, such as 0 or 2, yields null.
                return null;
        }
    }
}
