package com.amazon.whisperlink.platform;

/**
 * Handed to the channels that open secure server sockets; the key store password itself comes
 * from the key store of the application.
 */
public interface PasswordProvider {
}
