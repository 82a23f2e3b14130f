/*
 * Gives callbacks default behaviour: it keeps the DeviceCallback handed over at registration and
 * derives the description from it, with empty server start and stop hooks, the DEFAULT transport
 * permission and no read timeout.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * A callback whose service id the registrar gives when its server starts.
 */
public abstract class DefaultCallback implements WPCallback {
    private DeviceCallback callback;

    @Override
    public void handleCallbackRegistered(DeviceCallback callback) {
        this.callback = callback;
    }

    @Override
    public DeviceCallback getRegisteredCallback() {
        return callback;
    }

    @Override
    public String getCallbackPrefix() {
        return null;
    }

    @Override
    public Description getDescription() {
        // Before registration there is no callback, so an empty Description is returned;
        // afterwards the description is the registered callback's service.
        return callback == null ? new Description() : callback.getCallbackService();
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channelFactory) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }
}
