/*
 * Supplies Thrift transports that run over Android local sockets, registered under the channel id
 * "unx". Server transports come from TLocalServerSocket and client transports from TLocalSocket,
 * each given the caller's service identifier and timeout. start and stop have no work, because
 * each transport owns its own socket.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TLocalSocketFactory implements TInternalCommunicationChannelFactory {

    public static final String COMM_CHANNEL_ID = "unx";

    /**
     * The secure variants differ from the plain ones only by this suffix on the socket name. For
     * "svc", the secure endpoint is "svc.secure", so a client must use the matching secure call to
     * reach a secure server.
     */
    private static final String SECURE_ID = ".secure";

    private static final int PRIORITY = 0;

    private TransportFeatures features;

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public TServerTransport getSecureServerTransport(String serviceIdentifier, int timeout) throws TTransportException {
        return new TLocalServerSocket(serviceIdentifier + SECURE_ID, timeout);
    }

    @Override
    public TServerTransport getServerTransport(String serviceIdentifier, int timeout) throws TTransportException {
        return new TLocalServerSocket(serviceIdentifier, timeout);
    }

    @Override
    public TTransport getTransport(String serviceIdentifier, int timeout) throws TTransportException {
        return new TLocalSocket(serviceIdentifier, timeout);
    }

    @Override
    public TTransport getSecureTransport(String serviceIdentifier, int timeout) throws TTransportException {
        return new TLocalSocket(serviceIdentifier + SECURE_ID, timeout);
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        // Created on first use with priority 0 and reused afterwards.
        if (features == null) {
            features = new TransportFeatures();
            features.setPriority(PRIORITY);
        }
        return features;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory comm) {
        // Ordering between channel factories is left entirely to TransportFeatures.compareTo.
        return this.getTransportFeatures().compareTo(comm.getTransportFeatures());
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

}
