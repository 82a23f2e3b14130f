/*
 * Tests the "wfd" external channel of the platform. A TWFDSocketFactory transport opened to a peer
 * MAC reaches a Thrift registrar served on the factory's own server transport, and closing it ends
 * the connection. An unknown peer or a disabled radio makes open fail with a distinct message, and
 * a device without FEATURE_WIFI_DIRECT gets neither the channel nor an AndroidWifiP2pExplorer.
 * Radio broadcasts are delivered on the main looper, so each blocking call runs on a worker thread
 * while the test thread keeps idling that looper; the static helpers are public so other tests can
 * start the platform the same way.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.AndroidWifiP2pExplorer;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.stubs.ShadowWifiP2pManager;
import com.amazon.whisperlink.transport.TransportOptions;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TWFDSocketFactoryTest {
    /**
     * MAC of the only peer ShadowWifiP2pManager reports; a route to any other address has no
     * device to connect to.
     */
    public static final String PEER = "02:00:00:00:00:02";

    /**
     * Starts the platform on a device with Wi-Fi Direct, with the stand-in's peer in range.
     */
    public static void startWithWifiDirect() {
        // The feature flag is set before the platform starts, because the last test shows a
        // platform started without it has no "wfd" channel.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        WPServerTest.startPlatform();
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = PEER;
        ShadowWifiP2pManager.setPeer(peer);
        // Runs what the platform start and the peer update queued on the main looper, so those
        // broadcasts are handled before a test begins.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the call on a worker thread while the main looper delivers the radio's broadcasts.
     */
    public static <T> T whileIdling(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // Polls every 10 ms until the task finishes, idling each time, so a call that waits on a
        // broadcast receives it; a call that never returns hangs the test.
        while (!task.isDone()) {
            idle();
            Thread.sleep(10);
        }
        // get rethrows any exception from the call wrapped in an ExecutionException.
        return task.get();
    }

    @Before
    public void setUp() {
        startWithWifiDirect();
    }

    @After
    public void tearDown() {
        PlatformCoreManager.stop();
        ShadowWifiP2pManager.reset();
    }

    @Test
    public void transportReachesTheServiceThroughTheGroupAndRemovesItOnClose() throws Exception {
        final TWFDSocketFactory wfd = (TWFDSocketFactory) PlatformCoreManager.getPlatform().getExternalChannel("wfd");
        TServerSocket server = (TServerSocket) wfd.getServerTransport();
        // TSimpleServer.serve blocks, so it runs on its own thread and is ended by service.stop()
        // further down.
        final TSimpleServer service = new TSimpleServer(new TServer.Args(server)
                .processor(PlatformCoreManager.getPlatform().getRegistrar().createProcessor()));
        new Thread(new Runnable() {
            public void run() {
                service.serve();
            }
        }).start();
        Route route = RouteUtil.createRouteWithMacAddr(PEER);
        // The route joins the peer's MAC with the real port the registrar service listens on.
        route.setUnsecurePort(server.getServerSocket().getLocalPort());
        final TTransport transport = wfd.getTransport(new TransportOptions(route, 5000, 5000));
        assertTrue(transport instanceof TWFDSocket);

        // open has to connect through the group and wait for broadcasts, so it and the registrar
        // call both run inside whileIdling.
        List<Description> services = whileIdling(new Callable<List<Description>>() {
            public List<Description> call() throws Exception {
                transport.open();
                TBinaryProtocol protocol = new TBinaryProtocol(transport);
                return new Registrar.Client(protocol, protocol).getLocalRegisteredServices();
            }
        });
        // The remote answer must equal the local registrar's list, since both ends are this one
        // platform.
        assertEquals(PlatformCoreManager.getPlatform().getRegistrar().getLocalRegisteredServices(), services);
        assertTrue(wfd.getCommunicationManager().isConnected());
        transport.close();
        service.stop();
        // The short sleep and idle give the disconnect time to be broadcast and handled before
        // isConnected is checked.
        Thread.sleep(100);
        idle();
        assertFalse(wfd.getCommunicationManager().isConnected());
    }

    @Test
    public void openFailsWithoutTheRadioOrThePeer() throws Exception {
        TWFDSocketFactory wfd = (TWFDSocketFactory) PlatformCoreManager.getPlatform().getExternalChannel("wfd");
        // The first pass uses an unknown MAC with the radio on; the second turns the radio off and
        // then uses the known peer, so each failure message is checked on its own.
        for (final String mac : new String[] {"02:00:00:00:00:09", PEER}) {
            if (mac.equals(PEER)) {
                ShadowWifiP2pManager.setEnabled(false);
                idle();
            }
            final TTransport transport = wfd.getTransport(new TransportOptions(RouteUtil.createRouteWithMacAddr(mac), 5000, 5000));
            String failure = whileIdling(new Callable<String>() {
                public String call() {
                    try {
                        transport.open();
                        return "open";
                    } catch (TTransportException e) {
                        return e.getMessage();
                    }
                }
            });
            // The message tells the causes apart: a disabled radio gives one text, an unreachable
            // device the other.
            assertEquals(mac.equals(PEER) ? "Wifi Direct is not enabled." : "Failed to connect to remote Wifi Direct device!",
                    failure);
        }
    }

    @Test
    public void onlyADeviceWithWifiDirectHasTheChannelAndExplorer() {
        // The platform started in setUp has the feature on, so it is stopped and started again
        // with the feature off.
        PlatformCoreManager.stop();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        WPServerTest.startPlatform();
        assertNull(PlatformCoreManager.getPlatform().getExternalChannel("wfd"));
        for (Explorer explorer : PlatformCoreManager.getPlatform().getExplorers()) {
            assertFalse(explorer instanceof AndroidWifiP2pExplorer);
        }
    }
}
