/*
 * Builds Thrift TCP server and client sockets, plain or TLS. Every TLS socket gets a fresh
 * SSLContext built from the security manager factory's key and trust managers, after that factory
 * is initialized with the Android context held by the platform manager. Failures to create or
 * connect a TLS socket surface as a TTransportException with NOT_OPEN and the cause attached.
 */
package com.amazon.whisperlink.util;

import android.content.Context;

import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.transport.WPSSLTransportParameters;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * TCP server sockets and client sockets, plain and over TLS with the application's key store
 * (both ends show a certificate, so each side reads both public keys).
 */
public class TransportUtil {
    private static final String TAG = "TransportUtil";

    public static TServerSocket getTCPServerSocket(int port) throws TTransportException {
        // Plain, unencrypted listener on the port, with no timeout set here.
        return new TServerSocket(port);
    }

    /**
     * A TLS server socket.
     *
     * @param parameters null for TLS with client certificates required
     */
    public static TServerSocket getTCPServerSocket(int port, int timeout, WPSSLTransportParameters parameters,
                                                   PasswordProvider passwordProvider) throws TTransportException {
        // The new parameters only turn client authentication on; protocol and cipher suites keep
        // that object's own defaults.
        if (parameters == null) {
            parameters = new WPSSLTransportParameters();
            parameters.requireClientAuth(true);
        }
        try {
            SSLServerSocket socket = (SSLServerSocket) getSSLContext(parameters.protocol)
                    .getServerSocketFactory().createServerSocket(port);
            // Set from the parameters even when false, so it overrides whatever the socket had.
            socket.setNeedClientAuth(parameters.clientAuth);
            // Null keeps the provider's default cipher suites.
            if (parameters.cipherSuites != null) {
                socket.setEnabledCipherSuites(parameters.cipherSuites);
            }
            return new TServerSocket(socket, timeout);
        } catch (IOException | GeneralSecurityException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Could not open TLS server socket", e);
        }
    }

    /**
     * An open TLS client socket.
     */
    public static TSocket getSSLSocket(String host, int port, int connectTimeout, int readTimeout)
            throws TTransportException {
        try {
            // Created unconnected so that connect can apply connectTimeout; the protocol is fixed
            // to "TLS" here, unlike the server, which takes it from the parameters.
            SSLSocket socket = (SSLSocket) getSSLContext("TLS").getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            // Set before the handshake, so a silent peer makes startHandshake fail after
            // readTimeout milliseconds instead of hanging; 0 means no limit.
            socket.setSoTimeout(readTimeout);
            // Handshaking here means the returned TSocket is already open and its session's
            // certificates can be read by TWhisperLinkTransport.
            socket.startHandshake();
            return new TSocket(socket);
        } catch (IOException | GeneralSecurityException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Could not open TLS socket", e);
        }
    }

    private static SSLContext getSSLContext(String protocol) throws GeneralSecurityException {
        Context context = PlatformManager.getPlatformManager().getFeature(AndroidApplicationContext.class)
                .getAndroidContext();
        SecurityManagerFactory factory = SecurityManagerFactory.getInstance();
        // The factory is initialized on every call, before its key and trust managers are read.
        factory.init(context);
        SSLContext sslContext = SSLContext.getInstance(protocol);
        // A null random source lets the provider choose its default secure random.
        sslContext.init(factory.getKeyManagers(), factory.getTrustManagers(), null);
        return sslContext;
    }
}
