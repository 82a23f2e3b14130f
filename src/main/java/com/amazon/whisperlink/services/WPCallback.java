package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

/**
 * A processor that the server registers with the registrar as a callback: the registrar gives it
 * a unique service id, handed over in its {@link DeviceCallback}.
 */
public interface WPCallback extends WPProcessor {

    void handleCallbackRegistered(DeviceCallback callback);

    DeviceCallback getRegisteredCallback();

    /**
     * Start of the service id the registrar gives this callback, null for the default.
     */
    String getCallbackPrefix();
}
