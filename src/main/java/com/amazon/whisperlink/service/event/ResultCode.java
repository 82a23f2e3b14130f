/*
 * Four outcome codes numbered 0 to 3 for Thrift i32 fields; getValue gives the number, and no
 * findByValue is defined here.
 */
package com.amazon.whisperlink.service.event;

import org.apache.thrift.TEnum;

public enum ResultCode implements TEnum {
    SUCCESSFUL(0),
    UNSUCCESSFUL_INVALID_PARAMS(1),
    UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED(2),
    UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED(3);

    private final int value;

    private ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
