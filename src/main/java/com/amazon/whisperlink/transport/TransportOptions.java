/*
 * Immutable holder of a route and two timeouts, handed to an external channel's getTransport or
 * getSecureTransport.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

/**
 * Where and how to open a transport to another device.
 */
public class TransportOptions {
    private final Route connInfo;
    /**
     * TTransportManager sets both timeouts to the same value, clamped to 0 or more.
     */
    private final int connectTimeout;
    private final int readTimeout;

    public TransportOptions(Route connInfo, int connectTimeout, int readTimeout) {
        this.connInfo = connInfo;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public Route getConnInfo() {
        return connInfo;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
