package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import org.apache.thrift.TProcessor;

/**
 * A thrift service implementation hosted by a {@link WPServer}.
 */
public interface WPProcessor {

    enum TransportPermission {
        DEFAULT
    }

    TProcessor createProcessor();

    Object getProcessorImpl();

    Description getDescription();

    void onServerStart();

    void onServerStop();

    /**
     * Whether the server may serve this processor on the given internal channel.
     */
    TransportPermission allowTransport(TInternalCommunicationChannelFactory channelFactory);

    /**
     * Read timeout of a connection to this processor in milliseconds, 0 for none.
     */
    int getConnectionTimeout();
}
