package com.amazon.whisperlink.service.securekeyexchange;

/**
 * Server side of a key exchange: serves the exchange on this device until stopped.
 */
public interface SecureKeyExchangeServer {

    void start(SecureKeyExchangeListener listener, String pin, String serverDeviceId)
            throws SecureKeyExchangeException;

    /**
     * Blocking call: waits until a client finished the exchange.
     *
     * @return the key agreed with the client, or null if stopped
     */
    String getKey() throws SecureKeyExchangeException;

    void stop();
}
