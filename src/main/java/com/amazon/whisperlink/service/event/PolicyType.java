package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

/**
 * How often a subscriber is told of a property's changes: TIME_INTERVAL at most once per
 * policyValue milliseconds, VALUE_CHANGE only when the value differs from the one last told.
 */
public enum PolicyType implements TEnum {
    TIME_INTERVAL(0),
    VALUE_CHANGE(1);

    private final int value;

    private PolicyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static PolicyType findByValue(int value) {
        for (PolicyType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
