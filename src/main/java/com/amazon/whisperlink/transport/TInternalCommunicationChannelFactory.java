/*
 * Declares the internal channel's server and client transports, each addressed by a service id
 * plus a timeout; TTransportManager uses the client methods for services of this device and picks
 * the secure one when the service's security bits ask for encryption.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel inside the device: services are reached by their service id.
 */
public interface TInternalCommunicationChannelFactory extends TCommunicationChannelFactory {

    TServerTransport getServerTransport(String serviceIdentifier, int timeout) throws TTransportException;

    TServerTransport getSecureServerTransport(String serviceIdentifier, int timeout) throws TTransportException;

    /**
     * TTransportManager passes a timeout already clamped to 0 or more.
     */
    TTransport getTransport(String serviceIdentifier, int timeout) throws TTransportException;

    TTransport getSecureTransport(String serviceIdentifier, int timeout) throws TTransportException;
}
