/*
 * Checked exception for key exchange failures, carrying a message and optionally the underlying
 * cause.
 */
package com.amazon.whisperlink.service.securekeyexchange;

public class SecureKeyExchangeException extends Exception {

    public SecureKeyExchangeException(String message) {
        super(message);
    }

    public SecureKeyExchangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
