/*
 * Thrift enum of results for an access-level change request: SUCCESS (0),
 * FAILURE_ACTIVITY_NOT_PRESENT (1) and FAILURE_NO_PERMISSION_TO_MODIFY (2).
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class AccessLevelChangeCode implements TEnum, Serializable {
    public static final AccessLevelChangeCode SUCCESS = new AccessLevelChangeCode(0);
    public static final AccessLevelChangeCode FAILURE_ACTIVITY_NOT_PRESENT = new AccessLevelChangeCode(1);
    public static final AccessLevelChangeCode FAILURE_NO_PERMISSION_TO_MODIFY = new AccessLevelChangeCode(2);
    private final int value;

    private AccessLevelChangeCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps a wire value to its constant; anything outside 0 to 2 returns null, so callers must
     * handle a missing result.
     */
    public static AccessLevelChangeCode findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return FAILURE_ACTIVITY_NOT_PRESENT;
            case 2:
                return FAILURE_NO_PERMISSION_TO_MODIFY;
            default:
                return null;
        }
    }

    public String toString() {
        // Compares by identity against the three constants and prints the matching constant name;
        // any other instance prints its raw numeric value instead.
        return this == SUCCESS ? "SUCCESS" :
                this == FAILURE_ACTIVITY_NOT_PRESENT ? "FAILURE_ACTIVITY_NOT_PRESENT" :
                this == FAILURE_NO_PERMISSION_TO_MODIFY ? "FAILURE_NO_PERMISSION_TO_MODIFY" :
                String.valueOf(value);
    }
}
