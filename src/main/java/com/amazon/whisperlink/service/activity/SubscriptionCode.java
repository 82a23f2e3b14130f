/*
 * A fixed set of four subscription outcome codes, numbered 0 to 3, written as a class of shared
 * constants that are compared by identity.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class SubscriptionCode implements TEnum, Serializable {
    public static final SubscriptionCode SUCCESS = new SubscriptionCode(0);
    public static final SubscriptionCode FAILURE_NO_DEVICES_AVAILABLE = new SubscriptionCode(1);
    public static final SubscriptionCode FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS = new SubscriptionCode(2);
    public static final SubscriptionCode FAILURE_NO_CURRENT_SUBSCRIPTIONS = new SubscriptionCode(3);
    private final int value;

    private SubscriptionCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns one of the shared constants, so a code read from the wire is == to its constant; any
     * other number gives null. ThriftFields finds this method by reflection when it reads an i32
     * field of this kind.
     */
    public static SubscriptionCode findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return FAILURE_NO_DEVICES_AVAILABLE;
            case 2:
                return FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS;
            case 3:
                return FAILURE_NO_CURRENT_SUBSCRIPTIONS;
            default:
                return null;
        }
    }

    public String toString() {
        // Matches by identity, so only the four constants get names; any other instance, such as
        // one made by Java deserialization, prints its number.
        return this == SUCCESS ? "SUCCESS" :
                this == FAILURE_NO_DEVICES_AVAILABLE ? "FAILURE_NO_DEVICES_AVAILABLE" :
                this == FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS ? "FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS" :
                this == FAILURE_NO_CURRENT_SUBSCRIPTIONS ? "FAILURE_NO_CURRENT_SUBSCRIPTIONS" :
                String.valueOf(value);
    }
}
