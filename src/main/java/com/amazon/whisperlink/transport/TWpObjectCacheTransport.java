package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TTransport;

/**
 * A transport that reaches a service object held in this process without a channel; services
 * tell it apart from a {@link TWhisperLinkTransport}.
 */
public abstract class TWpObjectCacheTransport extends TTransport {
}
