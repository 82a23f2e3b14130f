/*
 * Tests mDNS discovery between this JVM and a second JVM that startPeer launches with StartDevice
 * and the name of a Runnable defined here, Peer or ActivityPeer. The two processes talk over the
 * child's standard streams. Lines before "hosting" are scanned for the peer's uuid and inet port,
 * then this device's uuid is written back. Later lines either carry results or trigger actions.
 * Each test sets Wi-Fi as the active network in setUp, starts the platform, starts the peer, then
 * polls the registrar or a listener queue with timeouts. tearDown destroys the child and stops the
 * public API and the platform.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.whisperlink.StartDevice;
import com.amazon.whisperlink.core.activity.ActivityServicesTest;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.WhisperPlayImpl;
import com.amazon.whisperlink.port.android.SettingsAccountInfoProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.jpake.JPakeService;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.ServiceDiscovery;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Discovery over mDNS between two devices on loopback: this one and a second process started with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class JmdnsExplorerTest {
    /**
     * Written into the settings of both devices in the activity test, so the peer is of this
     * device's account.
     */
    private static final String ACCOUNT_SECRET = "account secret";

    /**
     * The second JVM, set by startPeer and destroyed in tearDown.
     */
    private Process peer;
    /**
     * Reader on the child's standard output, where the line protocol arrives.
     */
    private BufferedReader out;
    /**
     * Peer uuid taken from the child's "uuid" line; matched against registrar devices and
     * endpoints.
     */
    private String peerUuid;
    /**
     * Peer port taken from the child's "route inet" line; compared with the discovered inet route.
     */
    private int peerPort;

    /**
     * Makes Wi-Fi the active network; with broadcast, tells the started platform.
     */
    static void joinWifi(boolean broadcast) {
        Context context = RuntimeEnvironment.getApplication();
        // Reports a connected Wi-Fi network through the shadow ConnectivityManager. Without
        // broadcast only the state changes, which is enough before a platform has started.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        if (broadcast) {
            // The broadcast is handled on the main looper, so idling it makes the platform's
            // receiver process the change before this returns.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * @return the device as the registrar lists it with an inet route and services, null if it
     *         does not within 30 seconds
     */
    static Device awaitDevice(RegistrarService registrar, String uuid) throws Exception {
        // 300 tries 100 ms apart give the 30 seconds of the javadoc. A device listed without an
        // inet route or without any service yet is skipped and retried.
        for (int i = 0; i < 300; i++) {
            for (Device device : registrar.getKnownDevices(null)) {
                if (device.getUuid().equals(uuid) && device.getRoutes().containsKey("inet")
                        && !registrar.getServicesByDevice(device).isEmpty()) {
                    return device;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Sorted so the lists print and compare the same regardless of registrar order.
     */
    static List<String> sids(List<Description> services) {
        List<String> sids = new ArrayList<String>();
        for (Description service : services) {
            sids.add(service.getSid());
        }
        Collections.sort(sids);
        return sids;
    }

    /**
     * Run on the second device: joins Wi-Fi, hosts a public service and prints what it lists of
     * the device whose uuid it reads.
     */
    public static class Peer implements Runnable {
        @Override
        public void run() {
            try {
                // Steps run in order: join Wi-Fi with a broadcast, host amzn.jpake, then print
                // "hosting" to release startPeer. It then blocks on stdin for this device's uuid.
                joinWifi(true);
                JPakeService service = new JPakeService();
                service.start(null, "1234", "peer");
                WhisperLinkUtil.createDefaultServer(new WPProcessor[] {service}).start();
                System.out.println("hosting");
                RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
                Device found = awaitDevice(registrar, new BufferedReader(new InputStreamReader(System.in)).readLine());
                // Prints "found <uuid> [sorted sids]", or "found null" if this device was not seen
                // within 30 seconds; the first test reads this line.
                System.out.println("found " + (found == null ? null
                        : found.getUuid() + " " + sids(registrar.getServicesByDevice(found))));
            } catch (Exception e) {
                System.out.println("failed " + e);
            }
        }
    }

    /**
     * Connection to the local platform's activity registrar service; callers connect, use and
     * close it.
     */
    static Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client> activityRegistrar() {
        return new Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client>(
                ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription(),
                new ActivityRegistrar.Client.Factory());
    }

    /**
     * Run on the second device, of this one's account: joins Wi-Fi and, at its second line of
     * input, registers an activity.
     */
    public static class ActivityPeer implements Runnable {
        @Override
        public void run() {
            try {
                // Same secret the test writes into its own settings before its platform starts.
                PlatformCoreManager.getPlatform().getSettings().edit()
                        .putString(SettingsAccountInfoProvider.SETTING_ACCOUNT_SECRET, ACCOUNT_SECRET).commit();
                joinWifi(true);
                System.out.println("hosting");
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                // The first line is this device's uuid from startPeer. The second is the
                // "register" line the test writes once its subscription is in place.
                in.readLine();
                in.readLine();
                Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client> connection = activityRegistrar();
                // Registers a PUBLIC activity keyed test.svc/b1 of type video; the test's
                // subscriber expects "added b1 PUBLIC []".
                connection.connect().registerActivity(WhisperLinkUtil.getLocalDevice(false),
                        new WPActivity(new BasicActivityKey("test.svc", "b1"), "video", ActivityAccessLevel.PUBLIC));
                connection.close();
            } catch (Exception e) {
                System.out.println("failed " + e);
            }
        }
    }

    @Before
    public void setUp() {
        // Each test starts the platform itself afterwards, so only the network state is set here,
        // with no broadcast.
        joinWifi(false);
    }

    @After
    public void tearDown() {
        if (peer != null) {
            // Ends the second JVM even when a test failed midway.
            peer.destroy();
        }
        WhisperPlayImpl.stop();
        PlatformCoreManager.stop();
    }

    private void startPeer(Class<? extends Runnable> run) throws Exception {
        // Launches the same java binary and class path as this JVM, with preinstrumented jars
        // turned off for the child.
        peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                StartDevice.class.getName(), run.getName()).redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Standard error was sent to this process's stderr, so stdout carries only the line
        // protocol.
        out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        // Reads until "hosting". A null line means the child ended early and fails with the
        // message. The fourth word of a "route inet" line is parsed as the port.
        for (String line = out.readLine(); !"hosting".equals(line); line = out.readLine()) {
            assertNotNull("second device ended", line);
            String[] words = line.split(" ");
            if (words[0].equals("uuid")) {
                peerUuid = words[1];
            } else if (words[0].equals("route") && words[1].equals("inet")) {
                peerPort = Integer.parseInt(words[3]);
            }
        }
        // This device's uuid is the first stdin line both peer Runnables read before going on.
        peer.getOutputStream().write((WhisperLinkUtil.getLocalDevice(false).getUuid() + "\n").getBytes());
        peer.getOutputStream().flush();
    }

    /**
     * @return whether a snapshot with (or without) the peer's endpoint comes within 30 seconds
     */
    private boolean awaitSnapshot(BlockingQueue<List<ServiceEndpoint>> snapshots, boolean withPeer)
            throws InterruptedException {
        // Each poll waits up to 30 seconds, and a snapshot that does not match withPeer is
        // skipped. So the 30 seconds restart after every snapshot, and only a 30-second silence
        // returns false.
        for (List<ServiceEndpoint> endpoints = snapshots.poll(30, TimeUnit.SECONDS); endpoints != null;
                endpoints = snapshots.poll(30, TimeUnit.SECONDS)) {
            boolean found = false;
            for (ServiceEndpoint endpoint : endpoints) {
                // Once any endpoint carries the peer's uuid, found stays true.
                found |= endpoint.getUuid().equals(peerUuid);
            }
            if (found == withPeer) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void twoDevicesFindEachOtherAndExchangeServices() throws Exception {
        WPServerTest.startPlatform();
        startPeer(Peer.class);
        String uuid = WhisperLinkUtil.getLocalDevice(false).getUuid();
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        // Waits for the peer to be listed with an inet route and at least one service.
        Device found = awaitDevice(registrar, peerUuid);
        assertNotNull(found);
        assertEquals("127.0.0.1", found.getRoutes().get("inet").getIpv4());
        assertEquals(peerPort, found.getRoutes().get("inet").getUnsecurePort());
        List<String> services = sids(registrar.getServicesByDevice(found));
        // the registrar takes the peer's services one by one
        for (int i = 0; i < 50 && !services.contains("amzn.jpake"); i++) {
            // Up to 50 waits of 100 ms, five seconds in all.
            Thread.sleep(100);
            services = sids(registrar.getServicesByDevice(found));
        }
        assertTrue(services.toString(), services.contains("amzn.dmgr") && services.contains("amzn.jpake"));
        // The peer's "found" line must list this device with amzn.dmgr but not amzn.jpake, since
        // this device hosts no jpake service in this test.
        String peerFound = out.readLine();
        assertTrue(peerFound, peerFound.startsWith("found " + uuid + " [")
                && peerFound.contains("amzn.dmgr") && !peerFound.contains("amzn.jpake"));

        // Stopping the explorer reports the devices it found as lost.
        PlatformCoreManager.getPlatform().getExplorers().get(0).stop(true);
        assertTrue(registrar.getServicesByDevice(found).isEmpty());
    }

    @Test
    public void discoveryListenerHearsServiceOfOtherDeviceUntilItStops() throws Exception {
        WPServerTest.startPlatform();
        // Each servicesAvailable call adds one whole endpoint list, which awaitSnapshot takes in
        // arrival order.
        final BlockingQueue<List<ServiceEndpoint>> snapshots = new LinkedBlockingQueue<List<ServiceEndpoint>>();
        ServiceDiscovery.DiscoveryListener listener = new ServiceDiscovery.DiscoveryListener() {
            @Override
            public void servicesAvailable(List<ServiceEndpoint> endpoints) {
                snapshots.add(endpoints);
            }

            @Override
            public void refreshComplete() {
            }
        };
        // Limits the listener to amzn.jpake on the LOCAL_NETWORK channel. It is added before the
        // peer starts, so no snapshot with the peer is missed.
        WhisperPlayImpl.start(RuntimeEnvironment.getApplication()).getServiceDiscovery().addListener(listener,
                new Filter("amzn.jpake").channels(Collections.singletonList(Filter.Channel.LOCAL_NETWORK)));
        startPeer(Peer.class);
        assertTrue(awaitSnapshot(snapshots, true));
        // After the child's stdin is closed, a snapshot without the peer must arrive within the
        // 30-second wait.
        peer.getOutputStream().close();
        assertTrue(awaitSnapshot(snapshots, false));
    }

    @Test
    public void subscriberHearsActivityAddedOnDeviceOfTheSameAccount() throws Exception {
        // The secret goes straight into the settings preferences before startPlatform, so this
        // device starts with the same account as ActivityPeer.
        RuntimeEnvironment.getApplication().getSharedPreferences(PlatformCoreManager.SETTINGS_NAME, 0).edit()
                .putString(SettingsAccountInfoProvider.SETTING_ACCOUNT_SECRET, ACCOUNT_SECRET).commit();
        WPServerTest.startPlatform();
        // Callback service hosted on its own server; its next() result is compared with the
        // expected event text.
        ActivityServicesTest.Subscriber subscriber = new ActivityServicesTest.Subscriber();
        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {subscriber});
        server.start();
        Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client> connection = activityRegistrar();
        try {
            startPeer(ActivityPeer.class);
            RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
            assertNotNull(awaitDevice(registrar, peerUuid));
            // the peer's activity provider, which the subscription reaches, may come after its first services
            List<String> providers = new ArrayList<String>();
            // Polls up to 100 times, 100 ms apart, for the peer among devices offering
            // amzn.act.sub. Uuids are appended on every poll, so duplicates are possible but do
            // not affect contains.
            for (int i = 0; i < 100 && !providers.contains(peerUuid); i++) {
                Thread.sleep(100);
                for (Device device : registrar.getKnownDevices(new SimpleFilter.ServiceIdFilter("amzn.act.sub"))) {
                    providers.add(device.getUuid());
                }
            }
            // The subscription is made before "register" is sent, so the activity the peer adds
            // afterwards reaches the subscriber.
            assertEquals(SubscriptionCode.SUCCESS,
                    connection.connect().subscribeToChanges(subscriber.getRegisteredCallback()).code);
            peer.getOutputStream().write("register\n".getBytes());
            peer.getOutputStream().flush();
            assertEquals("added b1 PUBLIC []", subscriber.next());
        } finally {
            connection.close();
            server.stop();
        }
    }
}
