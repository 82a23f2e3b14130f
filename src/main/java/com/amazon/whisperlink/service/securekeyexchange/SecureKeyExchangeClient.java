package com.amazon.whisperlink.service.securekeyexchange;

import com.amazon.whisperlink.service.Device;

/**
 * Client side of a key exchange: reaches the server on serverDevice and agrees a key from the PIN.
 */
public interface SecureKeyExchangeClient {

    /**
     * Blocking call.
     *
     * @return the key agreed with the server, or null if stopped
     */
    String exchangeKey(SecureKeyExchangeListener listener, Device serverDevice, String pin, String clientId,
                       String clientDeviceId) throws SecureKeyExchangeException;

    void exchangeKeyAsync(SecureKeyExchangeListener listener, Device serverDevice, String pin, String clientId,
                          String clientDeviceId);

    void stop();
}
