package com.amazon.whisperlink.util;

/**
 * Thrown when this device does not support what is asked.
 */
public class NotSupportedException extends Exception {
}
