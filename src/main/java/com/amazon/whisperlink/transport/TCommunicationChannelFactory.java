package com.amazon.whisperlink.transport;

/**
 * A channel that carries thrift connections (for example "unx" inside a device, "inet" between
 * devices). Ordered by the priority of its features.
 */
public interface TCommunicationChannelFactory extends Comparable<TCommunicationChannelFactory> {

    void start();

    void stop();

    TransportFeatures getTransportFeatures();

    String getCommunicationChannelId();

    boolean isDiscoverable();
}
