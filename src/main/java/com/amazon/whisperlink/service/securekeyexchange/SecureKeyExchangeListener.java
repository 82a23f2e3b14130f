package com.amazon.whisperlink.service.securekeyexchange;

/**
 * Told the outcome of a secure key exchange: the key both sides agreed on, or why it failed.
 */
public interface SecureKeyExchangeListener {

    enum SecureKeyExchangeError {
        NONE,
        FAILED,
        FAILED_TO_CONNECT,
        BAD_PIN,
        ROUND_FAILED,
        ILLEGAL_STATE,
        STOPPED
    }

    void onKeyAvailable(String key);

    void onError(SecureKeyExchangeError error);
}
