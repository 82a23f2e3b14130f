/*
 * Tests WPServer against a running platform: a hosted service enters and leaves the local
 * registrar's list, registrar listeners hear added and removed events, a stopped server starts
 * again, a local Connection reuses its client over the "unx" channel, a TLS server socket drops
 * one of the cipher suites it was given, and a Connection to an unknown sid throws. startPlatform
 * is public and used by the other platform tests in this document. Each test here starts the
 * platform in setUp and stops it in tearDown.
 */
package com.amazon.whisperlink.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.jpake.JPake;
import com.amazon.whisperlink.service.jpake.JPakeService;
import com.amazon.whisperlink.service.jpake.JPakeServiceDescription;
import com.amazon.whisperlink.transport.WPSSLTransportParameters;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.TransportUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WPServerTest {

    /**
     * Starts the platform with its "inet" route on loopback.
     */
    public static void startPlatform() {
        // The inet address setting is committed before start, so the platform's inet route uses
        // 127.0.0.1.
        RuntimeEnvironment.getApplication().getSharedPreferences(PlatformCoreManager.SETTINGS_NAME, 0).edit()
                .putString(PlatformCoreManager.SETTING_INET_ADDRESS, "127.0.0.1").commit();
        PlatformCoreManager.start(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        startPlatform();
    }

    @After
    public void tearDown() {
        PlatformCoreManager.stop();
    }

    /**
     * Hosted by its own WPServer in the first test; registrar callbacks can arrive on other
     * threads, so events go into a BlockingQueue that the test polls with a timeout.
     */
    public static class Listener extends DefaultCallback implements RegistrarCb.Iface {
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void serviceAdded(Device device, Description description, String address) {
            // Each event holds the sid and whether the device is the local one, so the test can
            // check the registrar names its own device.
            events.add("added " + description.getSid() + " " + WhisperLinkUtil.isLocalDevice(device));
        }

        @Override
        public void serviceRemoved(Device device, Description description, String address) {
            events.add("removed " + description.getSid() + " " + WhisperLinkUtil.isLocalDevice(device));
        }

        @Override
        public void searchComplete(String explorerId) {
            events.add("searchComplete " + explorerId);
        }

        @Override
        public void discoveryComplete(String explorerId) {
        }

        @Override
        public TProcessor createProcessor() {
            // The processor dispatches incoming RegistrarCb calls to this listener.
            return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }
    }

    /**
     * Lists the sids the registrar holds for the local device; the connection is closed in finally
     * even when the call throws.
     */
    private static List<String> localSids() throws TException {
        Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
        try {
            List<String> sids = new ArrayList<>();
            for (Description description : registrar.getClient().getServicesByDevice(WhisperLinkUtil.getLocalDevice(false))) {
                sids.add(description.getSid());
            }
            return sids;
        } finally {
            registrar.close();
        }
    }

    /**
     * A JPakeService with a null listener and a fixed PIN, hosted by WPServer so its sid
     * "amzn.jpake" can be looked for.
     */
    private static JPakeService jpakeService() throws Exception {
        JPakeService service = new JPakeService();
        service.start(null, "1234", "server");
        return service;
    }

    @Test
    public void hostedServiceIsListedAndListenersAreTold() throws Exception {
        Listener listener = new Listener();
        WPServer callbackServer = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{listener});
        callbackServer.start();
        // Starting its server gives the listener a registered callback with a sid, which the
        // registrar call below passes on.
        assertNotNull(listener.getRegisteredCallback().getCallbackService().getSid());
        Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
        // The listener is registered before the JPake server starts, so its added event cannot be
        // missed.
        registrar.getClient().addRegistrarListener(listener.getRegisteredCallback());
        registrar.close();

        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{jpakeService()});
        server.start();
        assertTrue(localSids().contains("amzn.jpake"));
        // poll waits up to 10 seconds and returns null on timeout, so a missing event fails the
        // comparison instead of blocking.
        assertEquals("added amzn.jpake true", listener.events.poll(10, TimeUnit.SECONDS));

        server.stop();
        // After stop the sid is already gone from the list; the removed event is still polled for,
        // with the same timeout.
        assertFalse(localSids().contains("amzn.jpake"));
        assertEquals("removed amzn.jpake true", listener.events.poll(10, TimeUnit.SECONDS));
        callbackServer.stop();
    }

    @Test
    public void stoppedServerStartsAgainConnectionsAndCipherSuitesFollowTheRules() throws Exception {
        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{jpakeService()});
        server.start();
        server.stop();
        // isServing follows start and stop, and the same WPServer object can be started again
        // after a stop.
        assertFalse(server.isServing());
        server.start();
        assertTrue(server.isServing());

        Connection<JPake.Iface, JPake.Client> connection =
                new Connection<>(new JPakeServiceDescription(), new JPake.Client.Factory());
        JPake.Iface client = connection.connect();
        // A second connect on an open Connection returns the same client object.
        assertSame(client, connection.connect());
        // Client and service share this device, so the transport's channel is "unx".
        assertEquals("unx", connection.getWhisperLinkTransport().getChannel());
        connection.close();
        server.stop();

        // Of the two suites asked for, the NULL-cipher one must be missing from the socket's
        // enabled list while the AES-GCM one is kept.
        WPSSLTransportParameters parameters = new WPSSLTransportParameters("TLS",
                new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_NULL_SHA256"}, true);
        // Port 0 picks a free port; the socket is only inspected and closed, never accepted on.
        SSLServerSocket socket = (SSLServerSocket) TransportUtil.getTCPServerSocket(0, 0, parameters, null)
                .getServerSocket();
        List<String> suites = Arrays.asList(socket.getEnabledCipherSuites());
        assertTrue(suites.contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
        assertFalse(suites.contains("TLS_RSA_WITH_NULL_SHA256"));
        socket.close();

        // A description whose sid no service registered, so connect must throw a TException.
        Description missing = new Description();
        missing.setSid("no.such.service");
        try {
            new Connection<JPake.Iface, JPake.Client>(missing, new JPake.Client.Factory()).connect();
            fail("connected to a missing service");
        } catch (TException expected) {
        }
    }
}
