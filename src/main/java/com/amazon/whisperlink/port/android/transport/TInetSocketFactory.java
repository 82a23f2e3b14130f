/*
 * Provides the TCP channel to other devices. It opens a plain server socket and a TLS server
 * socket on ports the system picks, and it opens client sockets to the ports a peer's Route
 * carries. The ports bound by getServerTransport and getSecureServerTransport are kept so that
 * getLocalConnInfo can advertise them with the configured address. initialize must come before
 * getSecureServerTransport, which needs its password provider. The lifecycle and network callbacks
 * do nothing, and route parsing and local connection info from a transport are refused with a
 * TTransportException.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.TransportUtil;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "inet" channel between devices: TCP on the device's network address, plain and over TLS.
 */
public class TInetSocketFactory implements TExternalCommunicationChannelFactory {

    public static final String COMM_CHANNEL_ID = "inet";

    private static final int PRIORITY = 1;

    private final String address;

    private PasswordProvider passwordProvider;

    /**
     * Stays -1 until getServerTransport runs; after that it holds the bound port, and
     * isChannelReady becomes true.
     */
    private int serverSocketPort = -1;

    /**
     * Stays -1 until getSecureServerTransport runs.
     */
    private int secureServerSocketPort = -1;

    private TransportFeatures features;

    /**
     * @param address the IPv4 address other devices reach this device at
     */
    public TInetSocketFactory(String address) {
        this.address = address;
    }

    @Override
    public void initialize(Object context, PasswordProvider passwordProvider) {
        this.passwordProvider = passwordProvider;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public TServerTransport getServerTransport() throws TTransportException {
        // Asks for port 0, then reads back the port actually bound so that getLocalConnInfo can
        // advertise it.
        TServerSocket serverSocket = TransportUtil.getTCPServerSocket(0);
        serverSocketPort = serverSocket.getServerSocket().getLocalPort();
        return serverSocket;
    }

    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        TServerSocket serverSocket = TransportUtil.getTCPServerSocket(0, 0, null, passwordProvider);
        secureServerSocketPort = serverSocket.getServerSocket().getLocalPort();
        return serverSocket;
    }

    @Override
    public SSLKeys getPublicKeys(TTransport transport) {
        // The keys are read from the transport of the platform (TWhisperLinkTransport).
        return null;
    }

    @Override
    public TTransport getTransport(TransportOptions options) throws TTransportException {
        Route route = options.getConnInfo();
        // A plain connection to the peer's IPv4 address and unsecure port, with only a connect
        // timeout; the secure variant below also passes a read timeout.
        return new TSocket(route.getIpv4(), route.getUnsecurePort(), options.getConnectTimeout());
    }

    @Override
    public TTransport getSecureTransport(TransportOptions options) throws TTransportException {
        Route route = options.getConnInfo();
        return TransportUtil.getSSLSocket(route.getIpv4(), route.getSecurePort(), options.getConnectTimeout(),
                options.getReadTimeout());
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public Route getLocalConnInfo() {
        Route route = new Route();
        route.setIpv4(address);
        // A port whose server transport has not been opened yet is reported as -1.
        route.setUnsecurePort(serverSocketPort);
        route.setSecurePort(secureServerSocketPort);
        return route;
    }

    @Override
    public boolean isChannelReady() {
        // Only the plain server port is checked; the secure port has no effect on readiness.
        return serverSocketPort > 0;
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public boolean supportInterface(String networkInterface) {
        // Matches no network interface name.
        return false;
    }

    @Override
    public Route parseRoute(String route) throws TTransportException {
        throw new TTransportException("Operation not supported");
    }

    @Override
    public String getLocalTransportConnInfo(TTransport transport) throws TTransportException {
        throw new TTransportException("Operation not supported");
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        // Built once, on first use, with priority 1; compareTo orders factories by these features.
        if (features == null) {
            features = new TransportFeatures();
            features.setPriority(PRIORITY);
        }
        return features;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return getTransportFeatures().compareTo(other.getTransportFeatures());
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
