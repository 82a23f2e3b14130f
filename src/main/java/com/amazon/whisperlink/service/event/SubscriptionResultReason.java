/*
 * Thrift enum of reasons attached to a subscription outcome, each constant holding its fixed i32
 * wire code.
 */
package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

public enum SubscriptionResultReason implements TEnum {
    ALL_PROPERTIES_AVAILABLE(0),
    INVALID_PARAMS(1),
    PROPERTY_NOT_EXPOSED(2),
    RENEWAL_SUCCESSFUL(3);

    private final int value;

    private SubscriptionResultReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans the constants in order, so 2 yields PROPERTY_NOT_EXPOSED and a code outside 0 to 3
     * yields null.
     */
    public static SubscriptionResultReason findByValue(int value) {
        for (SubscriptionResultReason item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
