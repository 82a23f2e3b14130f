package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between devices: one server transport (plain and secure) per device, reached through
 * the device's route for this channel.
 */
public interface TExternalCommunicationChannelFactory extends TCommunicationChannelFactory {

    /**
     * Public keys of both ends of a secure transport.
     */
    class SSLKeys {
    }

    void initialize(Object context, PasswordProvider passwordProvider) throws InstantiationException;

    TServerTransport getServerTransport() throws TTransportException;

    TServerTransport getSecureServerTransport() throws TTransportException;

    SSLKeys getPublicKeys(TTransport transport) throws TTransportException;

    TTransport getTransport(TransportOptions options) throws TTransportException;

    TTransport getSecureTransport(TransportOptions options) throws TTransportException;

    boolean isAvailableOnSleep();

    Route getLocalConnInfo() throws TTransportException;

    boolean isChannelReady();

    void onNetworkConnected();

    void onNetworkDisconnected();

    boolean supportInterface(String networkInterface);

    Route parseRoute(String route) throws TTransportException;

    String getLocalTransportConnInfo(TTransport transport) throws TTransportException;
}
