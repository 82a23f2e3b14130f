/*
 * Runs the platform of one process as the singleton held by PlatformManager. start builds it from
 * the application context, reading or creating the device uuid in SharedPreferences. startPlatform
 * then registers the features, starts the local and external channels, the system server and the
 * explorers. Each plain and secure server transport of an external channel gets an accept thread
 * that hands each client to a cached thread pool, where WPServer.serveExternal serves it. The
 * volatile running flag is shared by those accept loops and stopPlatform, which tears down
 * explorers, event receiver, system server, server transports, channels and then the pool.
 */
package com.amazon.whisperlink.core.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.whisperlink.core.activity.ActivityProviderService;
import com.amazon.whisperlink.core.activity.ActivityRegistrarService;
import com.amazon.whisperlink.core.activity.ActivityStore;
import com.amazon.whisperlink.core.android.explorers.AndroidWifiP2pExplorer;
import com.amazon.whisperlink.core.android.explorers.JmdnsExplorer;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.NonceManager;
import com.amazon.whisperlink.internal.DeviceManagerService;
import com.amazon.whisperlink.internal.EndpointDiscoveryService;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.StateProviderService;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.authentication.AuthDataStorageProvider;
import com.amazon.whisperlink.port.android.AndroidAuthDataStorageProvider;
import com.amazon.whisperlink.port.android.SettingsAccountInfoProvider;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.port.android.transport.TInetSocketFactory;
import com.amazon.whisperlink.port.android.transport.TLocalSocketFactory;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;

/**
 * The platform of this device: its identity (kept in the settings, so the uuid survives a
 * restart), its channels, and the system services (the registrar first) on its system server.
 * A host starts it with {@link #start(Context)} and stops it with {@link #stop()}.
 */
public class PlatformCoreManager extends PlatformManager {
    private static final String TAG = "PlatformCoreManager";

    /**
     * Name of the application's SharedPreferences that hold the platform's settings.
     */
    public static final String SETTINGS_NAME = "whisperlink";

    public static final String SETTING_UUID = "uuid";

    /**
     * IPv4 address of this device on the "inet" channel; by default the first one of an active
     * network interface.
     */
    public static final String SETTING_INET_ADDRESS = "inet.address";

    public static final String SETTING_DIAL_DETAILS_ACTION = "dial.details.action";

    public static final String SETTING_DIAL_DETAILS_CATEGORY = "dial.details.category";

    private final Context context;

    private final SharedPreferences settings;

    private final String uuid;

    private final SettingsAccountInfoProvider account;

    private final RegistrarService registrar = new RegistrarService();

    private final TLocalSocketFactory internalChannel = new TLocalSocketFactory();

    /**
     * A TreeMap keyed by channel id, so starting channels and building routes follow id order;
     * getExternalChannels re-sorts a copy by the channels' own ordering.
     */
    private final Map<String, TExternalCommunicationChannelFactory> externalChannels = new TreeMap<>();

    /**
     * Each server transport passed to route, closed by stopPlatform before the channels stop.
     */
    private final List<TServerTransport> externalServers = new ArrayList<>();

    /**
     * One thread per client being served; shutdownNow in stopPlatform interrupts the running ones.
     */
    private final ExecutorService router = Executors.newCachedThreadPool();

    private WPServer systemServer;

    /**
     * Registered on the context in startPlatform and unregistered in stopPlatform.
     */
    private final PlatformEventReceiver eventReceiver = new PlatformEventReceiver(this);

    private final List<Explorer> explorers = new ArrayList<>();

    /**
     * Starts the explorers when the active network becomes Wi-Fi or Ethernet, stops them when it
     * is no longer.
     */
    private final NetworkStateListener networkListener = new NetworkStateListener() {
        @Override
        public void onNetworkConnected(String networkId) {
            networkChanged(networkId);
        }

        @Override
        public void onNetworkDisconnected(String networkId) {
            networkChanged(networkId);
        }

        private void networkChanged(String networkId) {
            // The choice rests on the current connectivity, not on which callback fired: losing
            // one network while Wi-Fi or Ethernet is still up calls onNetworkConnected on every
            // explorer.
            boolean connected = DiscoveryUtil.isWifiOrEthernetConnected(context);
            for (Explorer explorer : explorers) {
                if (connected) {
                    explorer.onNetworkConnected(networkId);
                } else {
                    explorer.onNetworkDisconnected(networkId);
                }
            }
        }
    };

    /**
     * Read by the accept threads, hence volatile. It is set true before any accept loop starts and
     * false first thing in stopPlatform.
     */
    private volatile boolean running;

    private PlatformCoreManager(Context context) {
        this.context = context;
        settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        String id = settings.getString(SETTING_UUID, null);
        if (id == null) {
            // A random UUID without its dashes, 32 hex characters; commit writes it at once, so
            // later starts reuse the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString(SETTING_UUID, id).commit();
        }
        uuid = id;
        // Reads the account from the same preferences as the uuid.
        account = new SettingsAccountInfoProvider(settings);
    }

    /**
     * Creates and starts the platform of this process, or returns the one already started.
     */
    public static synchronized PlatformCoreManager start(Context context) {
        PlatformCoreManager platform = getPlatform();
        if (platform == null) {
            platform = new PlatformCoreManager(context.getApplicationContext());
            // Published before startPlatform runs, so code called during startup that asks
            // getPlatform, such as reading the settings, already finds it.
            setPlatform(platform);
            try {
                platform.startPlatform();
            } catch (Exception e) {
                // stopPlatform undoes whatever got started, since a failure may come before the
                // system server or some channels exist. The singleton is cleared and the error
                // rethrown, so a later start can try again.
                platform.stopPlatform();
                setPlatform(null);
                throw new IllegalStateException("Failed to start the platform", e);
            }
        }
        return platform;
    }

    /**
     * Synchronized with start, so a start and a stop never interleave.
     */
    public static synchronized void stop() {
        PlatformCoreManager platform = getPlatform();
        if (platform != null) {
            platform.stopPlatform();
            setPlatform(null);
        }
    }

    public static PlatformCoreManager getPlatform() {
        return (PlatformCoreManager) PlatformManager.getPlatform();
    }

    public static PlatformCoreManager getPlatformManager() {
        return getPlatform();
    }

    private void startPlatform() throws Exception {
        running = true;
        // Features are keyed by the interface class that other components look them up by.
        features.put(AndroidApplicationContext.class, new AndroidApplicationContext(context));
        features.put(ActivityPrivacyManager.class, ActivityStore.getSingletonInstance());
        features.put(DialServer.class, new DialServer() {
            @Override
            public String getDialServerDetailsAction() {
                // The preferences are read on each call, so changing a DIAL setting takes effect
                // without a restart.
                return settings.getString(SETTING_DIAL_DETAILS_ACTION, null);
            }

            @Override
            public String getDialServerDetailsCategory() {
                return settings.getString(SETTING_DIAL_DETAILS_CATEGORY, null);
            }
        });
        // One storage provider instance is returned by every call to the feature.
        final AuthDataStorageProvider authStorage = new AndroidAuthDataStorageProvider(context);
        features.put(AuthenticationFeatures.class, new AuthenticationFeatures() {
            @Override
            public AccountInfoProvider getAccountInfoProvider() {
                return account;
            }

            @Override
            public AuthDataStorageProvider getAuthDataStorageProvider() {
                return authStorage;
            }
        });
        internalChannel.start();
        TInetSocketFactory inet = new TInetSocketFactory(settings.getString(SETTING_INET_ADDRESS, findAddress()));
        inet.initialize(context, null);
        externalChannels.put(inet.getCommunicationChannelId(), inet);
        // The Wi-Fi Direct channel exists only on hardware with that feature; the peer-to-peer
        // explorer further down is added only when this channel was created.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            TWFDSocketFactory wfd = new TWFDSocketFactory();
            wfd.initialize(context, null);
            externalChannels.put(wfd.getCommunicationChannelId(), wfd);
        }
        for (TExternalCommunicationChannelFactory channel : externalChannels.values()) {
            channel.start();
            // Both plain and secure transports get their own accept thread; a TException from
            // either aborts start and triggers the cleanup.
            route(channel, channel.getServerTransport());
            route(channel, channel.getSecureServerTransport());
        }
        registerListener(PubSubTracker.getSingletonInstance());
        eventReceiver.register(context);
        systemServer = new WPServer(new WPServer.Args(createSystemServices()));
        systemServer.start();
        registerListener(networkListener);
        explorers.add(new JmdnsExplorer(context));
        if (externalChannels.containsKey(TWFDSocketFactory.COMM_CHANNEL_ID)) {
            explorers.add(new AndroidWifiP2pExplorer());
        }
        for (Explorer explorer : explorers) {
            // The registrar serves as both the description provider and the registrar of each
            // explorer; no service update is passed.
            explorer.start(registrar, registrar, null);
        }
        Log.info(TAG, "Platform started, device " + uuid);
    }

    /**
     * The system services, hosted on the system server; the registrar comes first.
     */
    private List<WPProcessor> createSystemServices() {
        List<WPProcessor> services = new ArrayList<>();
        services.add(registrar);
        services.add(new StateProviderService());
        services.add(new ActivityProviderService());
        services.add(new ActivityRegistrarService());
        services.add(new EndpointDiscoveryService());
        services.add(new DeviceManagerService());
        // Both auth daemons share one AuthenticationData and its NonceManager, so they work on the
        // same nonce state.
        AuthenticationData authData = new AuthenticationData(new NonceManager());
        services.add(new AuthDaemonExternalService(authData));
        services.add(new AuthDaemonInternalService(authData));
        return services;
    }

    private void stopPlatform() {
        // Cleared first, so accept loops end and errors from the transports closed below are not
        // logged.
        running = false;
        for (Explorer explorer : explorers) {
            explorer.stop(true);
        }
        eventReceiver.unregister(context);
        // Null when start failed before the server was created.
        if (systemServer != null) {
            systemServer.stop();
        }
        for (TServerTransport server : externalServers) {
            server.close();
        }
        for (TExternalCommunicationChannelFactory channel : externalChannels.values()) {
            channel.stop();
        }
        internalChannel.stop();
        // Interrupts client handlers in progress and drops queued ones.
        router.shutdownNow();
        Log.info(TAG, "Platform stopped, device " + uuid);
    }

    /**
     * Accepts connections from other devices on the channel and hands each to the service it names.
     */
    private void route(final TExternalCommunicationChannelFactory channel, final TServerTransport server)
            throws TException {
        // Listening happens on the caller's thread, so a failure to bind surfaces from
        // startPlatform rather than inside the accept thread.
        server.listen();
        externalServers.add(server);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // Blocks until a client connects; serving happens on the pool, so the loop
                        // returns to accept at once.
                        final TTransport client = server.accept();
                        router.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The channel id travels with the transport, so the call is served
                                // knowing which channel it came in on.
                                WPServer.serveExternal(new TWhisperLinkTransport(client,
                                        channel.getCommunicationChannelId(), null));
                            }
                        });
                    } catch (Exception e) {
                        // While running, an accept error is logged and the loop retries
                        // immediately; after stop, such errors are expected and stay silent.
                        if (running) {
                            Log.warning(TAG, "Failed to accept on " + channel.getCommunicationChannelId(), e);
                        }
                    }
                }
            }
        }, "Router-" + channel.getCommunicationChannelId());
        // Daemon, so a lingering accept thread does not keep the process's JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static String findAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Takes the first IPv4 address of the first up, non-loopback interface in
                // enumeration order, whatever kind of network it is.
                if (network.isUp() && !network.isLoopback()) {
                    for (InetAddress address : Collections.list(network.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.warning(TAG, "Could not read the network interfaces", e);
        }
        return "127.0.0.1";
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    /**
     * @param withRoutes true to add the current route of each external channel
     */
    public Device getLocalDevice(boolean withRoutes) {
        Device device = new Device();
        device.setUuid(uuid);
        device.setFriendlyName(Build.MODEL);
        // The account hint is read from the settings provider on each call, so a device built
        // later reflects a changed account.
        device.accountHint = account.getAccountHint();
        if (withRoutes) {
            for (TExternalCommunicationChannelFactory channel : externalChannels.values()) {
                try {
                    // A channel with no route, or whose lookup throws, is left out without
                    // stopping the others.
                    Route route = channel.getLocalConnInfo();
                    if (route != null) {
                        device.putToRoutes(channel.getCommunicationChannelId(), route);
                    }
                } catch (Exception e) {
                    Log.warning(TAG, "No route on " + channel.getCommunicationChannelId(), e);
                }
            }
        }
        return device;
    }

    @Override
    public RegistrarService getRegistrar() {
        return registrar;
    }

    @Override
    public String getAppId() {
        return context.getPackageName();
    }

    @Override
    public TExternalCommunicationChannelFactory getExternalChannel(String channelId) {
        return externalChannels.get(channelId);
    }

    /**
     * @return the external channels, highest priority first
     */
    public List<TExternalCommunicationChannelFactory> getExternalChannels() {
        // A copy, so sorting never reorders the map itself.
        List<TExternalCommunicationChannelFactory> channels = new ArrayList<>(externalChannels.values());
        Collections.sort(channels);
        return channels;
    }

    /**
     * @return the explorers that find other devices, started with the platform
     */
    public List<Explorer> getExplorers() {
        // The live list, which networkChanged and stopPlatform also iterate, not a copy.
        return explorers;
    }

    public TInternalCommunicationChannelFactory getInternalChannel() {
        return internalChannel;
    }
}
