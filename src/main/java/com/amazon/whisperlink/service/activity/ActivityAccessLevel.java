/*
 * Thrift enum for an activity's visibility, PUBLIC (0) or PRIVATE (1).
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class ActivityAccessLevel implements TEnum, Serializable {
    public static final ActivityAccessLevel PUBLIC = new ActivityAccessLevel(0);
    public static final ActivityAccessLevel PRIVATE = new ActivityAccessLevel(1);
    private final int value;

    private ActivityAccessLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Values other than 0 or 1 return null.
     */
    public static ActivityAccessLevel findByValue(int value) {
        switch (value) {
            case 0:
                return PUBLIC;
            case 1:
                return PRIVATE;
            default:
                return null;
        }
    }

    public String toString() {
        // Identity checks pick the name; an instance that is neither constant falls back to its
        // number.
        return this == PUBLIC ? "PUBLIC" :
                this == PRIVATE ? "PRIVATE" :
                String.valueOf(value);
    }
}
