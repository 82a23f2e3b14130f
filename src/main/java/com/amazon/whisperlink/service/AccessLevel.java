/*
 * Thrift-style enum of three access levels with the values 1 to 3. findByValue maps a wire value
 * back to the shared constant and returns null for any other value, so equal levels are the same
 * instance.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class AccessLevel implements TEnum, Serializable {
    public static final AccessLevel LOCAL = new AccessLevel(1);
    public static final AccessLevel HIDDEN = new AccessLevel(2);
    public static final AccessLevel ALL = new AccessLevel(3);
    private final int value;

    private AccessLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static AccessLevel findByValue(int value) {
        switch (value) {
            case 1:
                return LOCAL;
            case 2:
                return HIDDEN;
            case 3:
                return ALL;
            default:
                return null;
        }
    }
}
