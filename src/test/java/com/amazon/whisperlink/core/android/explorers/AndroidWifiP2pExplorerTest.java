/*
 * Tests the Wi-Fi Direct explorer against ShadowWifiP2pManager, which records the local DNS-SD
 * services and serves scripted peer services. setUp starts the platform with Wi-Fi Direct enabled
 * and picks out the AndroidWifiP2pExplorer among the platform's explorers. tearDown stops the
 * public API, then the platform, then resets the shadow's static state. One test checks that a
 * hosted service's DNS-SD record, with TXT pairs built by txt, is advertised while its server runs
 * and withdrawn when it stops. The other checks that a peer's advertised service reaches the
 * registrar with a wfd route and is dropped when the peer leaves.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.WhisperPlayImpl;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactoryTest;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.jpake.JPakeService;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.stubs.ShadowWifiP2pManager;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.ServiceDiscovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidWifiP2pExplorerTest {
    /**
     * DNS-SD service type of the expected records. The printer peer below uses another type, and
     * its device must not end up with a wfd route in the registrar.
     */
    private static final String TYPE = "_amzn-wplay._tcp";

    private AndroidWifiP2pExplorer explorer;

    @Before
    public void setUp() {
        TWFDSocketFactoryTest.startWithWifiDirect();
        // If more than one explorer matched, the last would win; explorer stays null if the
        // platform made none.
        for (Explorer each : PlatformCoreManager.getPlatform().getExplorers()) {
            if (each instanceof AndroidWifiP2pExplorer) {
                explorer = (AndroidWifiP2pExplorer) each;
            }
        }
    }

    @After
    public void tearDown() {
        WhisperPlayImpl.stop();
        PlatformCoreManager.stop();
        // The shadow keeps its services and peer in static state, so it is reset after the
        // platform stops.
        ShadowWifiP2pManager.reset();
    }

    /**
     * Builds the TXT pairs as the explorer writes them. The result is compared against the
     * explorer's own record, so keys and values must match exactly, with numbers written as
     * decimal strings.
     */
    private static Map<String, String> txt(String name, String uuid, int type, int access, int version) {
        Map<String, String> txt = new HashMap<String, String>(6); // the explorer's capacity, so the same order
        txt.put("n", name);
        txt.put("u", uuid);
        txt.put("t", String.valueOf(type));
        txt.put("a", String.valueOf(access));
        txt.put("v", String.valueOf(version));
        txt.put("dpv", "1");
        return txt;
    }

    @Test
    public void hostedServiceIsALocalDnsSdServiceUntilItsServerStops() throws Exception {
        // JPake service hosted on a default server; starting the server is what makes the explorer
        // advertise it.
        JPakeService jpake = new JPakeService();
        jpake.start(null, "1234", "server");
        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {jpake});
        server.start();
        Device local = WhisperLinkUtil.getLocalDevice(false);
        // Expected record: sid amzn.jpake with the local device's name, uuid and type, access ALL
        // and version 0.
        WifiP2pDnsSdServiceInfo record = WifiP2pDnsSdServiceInfo.newInstance("amzn.jpake", TYPE, txt(local.getFriendlyName(),
                local.getUuid(), local.getDeviceType(), AccessLevel.ALL.getValue(), 0));
        assertTrue(ShadowWifiP2pManager.getLocalServices().contains(record));
        Description manager = WhisperLinkUtil.getDeviceManagerServiceDescription(); // advertised before the explorer started
        // Unlike the jpake record, the device manager record takes its access level and version
        // from its own description.
        assertTrue(ShadowWifiP2pManager.getLocalServices().contains(WifiP2pDnsSdServiceInfo.newInstance(manager.getSid(), TYPE,
                txt(local.getFriendlyName(), local.getUuid(), local.getDeviceType(), manager.getAccessLevel(), manager.getVersion()))));
        // Stopping the server withdraws the jpake record from the radio's local services.
        server.stop();
        assertFalse(ShadowWifiP2pManager.getLocalServices().contains(record));
    }

    @Test
    public void peerServiceReachesTheRegistrarUntilThePeerLeaves() throws Exception {
        // Two peer services: one of another type, and one of TYPE from peeruuid with version 2.
        // Only the latter is expected in the registrar.
        ShadowWifiP2pManager.addPeerService("printer", "_ipp._tcp", txt("Printer", "printeruuid", 1, 1, 1));
        ShadowWifiP2pManager.addPeerService("amzn.test.svc", TYPE, txt("Peer", "peeruuid", 1, AccessLevel.ALL.getValue(), 2));
        // a timed search through the public API starts the radio's service discovery
        WhisperPlayImpl.start(RuntimeEnvironment.getApplication()).getServiceDiscovery().addListener(
                new ServiceDiscovery.DiscoveryListener() {
                    public void servicesAvailable(List<ServiceEndpoint> endpoints) {
                    }

                    public void refreshComplete() {
                    }
                }, new Filter("amzn.test.svc").proximity(Filter.Proximity.NEAR));
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        Device peer = new Device();
        peer.setUuid("peeruuid");
        List<Description> services = registrar.getServicesByDevice(peer);
        // Discovery runs on other threads, so the registrar is polled every 10 ms for up to 500
        // tries, about five seconds, until the peer's service appears.
        for (int i = 0; i < 500 && services.isEmpty(); i++) {
            Thread.sleep(10);
            services = registrar.getServicesByDevice(peer);
        }
        assertEquals("amzn.test.svc", services.get(0).getSid());
        assertEquals(2, services.get(0).getVersion());
        List<String> found = new ArrayList<String>();
        // Collects each known device with a wfd route as "uuid hardwareAddr". The expected list
        // holds only the peer, carrying the address TWFDSocketFactoryTest.PEER, so the printer's
        // device must not be there.
        for (Device device : registrar.getKnownDevices(null)) {
            if (device.getRoutes() != null && device.getRoutes().containsKey("wfd")) {
                found.add(device.getUuid() + " " + device.getRoutes().get("wfd").getHardwareAddr());
            }
        }
        assertEquals(Arrays.asList("peeruuid " + TWFDSocketFactoryTest.PEER), found);
        // Clearing the shadow's peer and idling lets the explorer see the peer leave. Its services
        // are then polled, with the same five-second bound, until the list is empty.
        ShadowWifiP2pManager.setPeer(null);
        TWFDSocketFactoryTest.idle();
        for (int i = 0; i < 500 && !services.isEmpty(); i++) {
            Thread.sleep(10);
            services = registrar.getServicesByDevice(peer);
        }
        assertEquals(Collections.emptyList(), services);
    }
}
