/*
 * Gives services default behaviour around a fixed Description: registering sends that description
 * to the registrar, the start and stop hooks do nothing, the transport permission is DEFAULT and
 * there is no read timeout.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A service described by its {@link Description}, registered as it is.
 */
public abstract class DefaultService implements WPService {
    protected Description description;

    public DefaultService(Description description) {
        this.description = description;
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public void register(Registrar.Iface registrarClient, List<String> ipAddresses) throws TException {
        // Registers through getDescription, so a subclass that overrides it registers its own
        // description; WPServer passes null for the addresses.
        registrarClient.registerService(getDescription(), ipAddresses);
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
