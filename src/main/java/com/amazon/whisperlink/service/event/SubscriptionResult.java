/*
 * Thrift enum whose constants carry the i32 codes a subscription outcome travels as on the wire.
 */
package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

public enum SubscriptionResult implements TEnum {
    ALL_PROPERTIES_SUBSCRIBED(0),
    FEW_PROPERTIES_SUBSCRIBED(1),
    NO_PROPERTIES_SUBSCRIBED(2),
    RENEWED(3);

    private final int value;

    private SubscriptionResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans all constants in order, so 3 gives RENEWED and an unlisted code gives null.
     */
    public static SubscriptionResult findByValue(int value) {
        for (SubscriptionResult item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
