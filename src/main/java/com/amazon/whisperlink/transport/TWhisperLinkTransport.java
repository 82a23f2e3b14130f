/*
 * Wraps a channel's transport and forwards open, read, write, flush and close to it, adding one
 * step between devices: when a target service is set, open writes it as a binary-protocol string
 * and flushes it before any other data, and the server side reads it back with readTargetService.
 * Public keys come from the TLS session, and only when the wrapped transport is a TSocket over an
 * SSLSocket.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.port.android.transport.TLocalSocket;
import com.amazon.whisperlink.util.EncryptionUtil;

import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A transport of the platform on a channel. Between devices a connection names its target service
 * first: the client writes the service id when it opens, the server reads it with
 * {@link #readTargetService()}.
 */
public class TWhisperLinkTransport extends TTransport {
    /**
     * Owned by this wrapper, since close closes it.
     */
    private final TTransport transport;
    private final String channel;
    private final String targetService;

    /**
     * @param targetService written when the transport opens; null inside the device
     */
    public TWhisperLinkTransport(TTransport transport, String channel, String targetService) {
        this.transport = transport;
        this.channel = channel;
        this.targetService = targetService;
    }

    public String getChannel() {
        return channel;
    }

    public TTransport getUnderlyingTransport() {
        return transport;
    }

    /**
     * Package of the application at the other end, when the channel tells it.
     */
    public String getPeerAppId() {
        // Only a TLocalSocket can report the peer's app id; any other transport gives null.
        return transport instanceof TLocalSocket ? ((TLocalSocket) transport).getPeerAppId() : null;
    }

    public String getLocalPublicKey() {
        SSLSession session = getSession();
        return session == null ? null : encodeKey(session.getLocalCertificates());
    }

    public String getRemotePublicKey() {
        SSLSession session = getSession();
        try {
            // getPeerCertificates throws when the peer did not authenticate; that and any other
            // failure give null instead of an exception.
            return session == null ? null : encodeKey(session.getPeerCertificates());
        } catch (Exception e) {
            return null;
        }
    }

    private SSLSession getSession() {
        // Null for plain sockets and non-socket transports, so both key getters return null there.
        if (transport instanceof TSocket && ((TSocket) transport).getSocket() instanceof SSLSocket) {
            return ((SSLSocket) ((TSocket) transport).getSocket()).getSession();
        }
        return null;
    }

    private static String encodeKey(Certificate[] chain) {
        // Only the first certificate of the chain, the one of that end itself, is used: its
        // encoded public key as padded Base64.
        return chain == null || chain.length == 0 ? null
                : EncryptionUtil.base64Encode(chain[0].getPublicKey().getEncoded());
    }

    /**
     * Server side: reads the service id that the client named.
     */
    public String readTargetService() throws TException {
        // Must be the first read on the connection, since the client's open writes the id before
        // anything else; it reads the same length-prefixed string format that writeString
        // produces.
        return new TBinaryProtocol(transport).readString();
    }

    @Override
    public boolean isOpen() {
        return transport.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        // An already open transport is not reopened, but the id below is written on every call, so
        // a second open would send it again.
        if (!transport.isOpen()) {
            transport.open();
        }
        if (targetService != null) {
            try {
                new TBinaryProtocol(transport).writeString(targetService);
                transport.flush();
            } catch (TException e) {
                // Closing on failure keeps a half-sent id from leaving an open transport behind.
                transport.close();
                throw new TTransportException(TTransportException.NOT_OPEN, e);
            }
        }
    }

    @Override
    public void close() {
        transport.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return transport.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        transport.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        transport.flush();
    }
}
