package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * A client connection to one service on one device: inside the device over the internal channel,
 * to another device over the first of its routes that a channel of this device serves.
 *
 * @param <I> the service interface returned by connect
 * @param <C> the thrift client
 */
public class Connection<I, C extends TServiceClient> {
    private final Device device;
    private final Description description;
    private final TServiceClientFactory<C> factory;
    private TWhisperLinkTransport transport;
    private C client;

    /**
     * A service on the local device.
     */
    public Connection(Description description, TServiceClientFactory<C> factory) {
        this(null, description, factory);
    }

    public Connection(Device device, Description description, TServiceClientFactory<C> factory) {
        this.device = device;
        this.description = description;
        this.factory = factory;
    }

    public Connection(DeviceCallback callback, TServiceClientFactory<C> factory) {
        this(callback.getDevice(), callback.getCallbackService(), factory);
    }

    public I connect() throws TException {
        return connect(0);
    }

    /**
     * Opens the connection, or returns the client of the one already open.
     *
     * @param timeoutMillis read timeout, 0 for none
     */
    @SuppressWarnings("unchecked")
    public synchronized I connect(int timeoutMillis) throws TException {
        if (client != null && transport.isOpen()) {
            return (I) client;
        }
        close();
        TWhisperLinkTransport opened = TTransportManager.getTransportManager()
                .getTransport(device, description, timeoutMillis);
        opened.open();
        transport = opened;
        client = factory.getClient(new TBinaryProtocol(transport));
        return (I) client;
    }

    @SuppressWarnings("unchecked")
    public synchronized I getClient() {
        return (I) client;
    }

    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        return transport;
    }

    public synchronized void close() {
        if (transport != null) {
            transport.close();
        }
        transport = null;
        client = null;
    }
}
