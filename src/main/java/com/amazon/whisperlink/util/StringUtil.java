/*
 * Null-safe string checks: isEmpty treats null as empty, and sameString treats two nulls as equal.
 */
package com.amazon.whisperlink.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean sameString(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
