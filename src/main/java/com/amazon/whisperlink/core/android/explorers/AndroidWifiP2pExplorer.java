/*
 * Discovers and advertises services over Wi-Fi Direct using DNS-SD. Local public services are
 * published as local DNS-SD services with a small TXT record, and remote TXT records of the same
 * service type are turned into Device and Description objects for the DescriptionProvider. Peer
 * list updates are diffed against the last known MAC addresses to report lost devices. start must
 * run before the other calls have any effect, because each public method that touches the Wi-Fi
 * P2P manager checks the started flag; stop undoes the registrations made by start. Parsing and
 * loss detection run on a TaskExecutor of up to three threads, and the peer MAC set has its own
 * lock.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.port.android.transport.WifiDirectConnectionManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;

public class AndroidWifiP2pExplorer implements Explorer {
    private static final String TAG = "AndroidWifiP2pExplorer";
    /**
     * Friendly names longer than this are cut to their first 20 characters in the TXT record.
     */
    private static final int MAX_FRIENDLY_NAME_SIZE = 20;
    /**
     * Both timeouts are passed to executor.shutDown when the explorer stops.
     */
    private static final long TOTAL_TIMEOUT = 5 * 1000L; // 5 seconds
    private static final long TIMEOUT_BEFORE_FORCE = 2 * 1000L; // 2 seconds
    private static final int MAX_EXECUTOR_THREADS = 3;
    /**
     * Starts as the connection manager's state and is changed only by mWFDListener.connected; a
     * change to false triggers a new search.
     */
    private boolean connected;
    // all raw discovered mac addresses
    private Set<String> discoveredMacAddrs;
    private TaskExecutor executor;
    private boolean started;

    /**
     * The active DNS-SD request; it is removed before a new one is added so that requests don't
     * pile up, and it is removed again on stop.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;

    private DescriptionProvider provider;

    private DiscoveryStore discoveryStore;

    private WifiDirectConnectionManager connectionManager;

    /**
     * Fails at construction with a RuntimeException when the platform has no "wfd" external
     * channel, so an instance always has a connection manager.
     */
    public AndroidWifiP2pExplorer() {
        TWFDSocketFactory factory =
                (TWFDSocketFactory)PlatformCoreManager.getPlatform().getExternalChannel(
                        "wfd");
        Log.debug(TAG, "wfd factory=" + factory);
        if (factory == null) {
            throw new RuntimeException("Wifi direct channel not setup.");
        }

        this.connectionManager = factory.getCommunicationManager();
        this.connected = this.connectionManager.isConnected();
        this.discoveredMacAddrs = new HashSet<String>();
        this.executor = new TaskExecutor(TAG);
        this.started = false;
        Log.debug(TAG, "wfd connected? =" + this.connected);
    }

    /**
     * Runs once until stop; later calls only log. started is set before announceDiscoveryRecords
     * because that method, and addDiscoveryRecord under it, do nothing while started is false.
     */
    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface callback,
            ServiceUpdate serviceUpdate) throws NotSupportedException {
        Log.debug(TAG, "starting " + TAG);
        if (!this.started) {
            this.provider = provider;
            this.executor.initialize(MAX_EXECUTOR_THREADS);
            this.discoveryStore = provider.getDiscoveryStore();

            WifiDirectConnectionManager.WifiDirectPair pair = this.connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                pair.manager.setDnsSdResponseListeners(pair.channel, this.servListener,
                        this.txtListener);
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }

            this.connectionManager.addListener(this.mWFDListener);

            this.started = true;
            this.announceDiscoveryRecords(serviceUpdate);
        } else {
            Log.debug(TAG, "already started, skip");
        }
    }

    /**
     * A known device counts as lost only if its "wfd" route has a non-empty hardware address that
     * is in the given set; devices without such a route are left alone.
     */
    private void devicesLost(Set<String> macAddrs) {
        Log.debug(TAG, "devices lost=" + macAddrs);
        Registrar.Iface registrar = PlatformCoreManager.getPlatform().getRegistrar();
        if (registrar == null) {
            return;
        }

        try {
            List<Device> devices = registrar.getKnownDevices(null);
            for (Device device : devices) {
                Map<String, Route> routes = device.getRoutes();
                if (routes != null) {
                    Route route = routes.get("wfd");
                    if (route != null) {
                        String macAddr = route.getHardwareAddr();
                        if (!StringUtil.isEmpty(macAddr) && macAddrs.contains(macAddr)) {
                            this.provider.deviceLost(this, device);
                        }
                    }
                }
            }
        } catch (TException e) {
            Log.error(TAG, "Can't find known devices", e);
        }
    }

    /**
     * Reverses start: the listener is removed, every local service is cleared, the DNS-SD
     * callbacks are unset, and the executor is shut down. Clearing started lets onNetworkConnected
     * start the explorer again.
     */
    @Override
    public synchronized void stop(boolean clearCache) {
        if (this.started) {
            this.connectionManager.removeListener(this.mWFDListener);
            WifiDirectConnectionManager.WifiDirectPair pair = this.connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                pair.manager.clearLocalServices(pair.channel, new EmptyActionListener(
                        "success, clear local services", "failure, clear local services"));
                pair.manager.setDnsSdResponseListeners(pair.channel, null, null);
                if (this.serviceRequest != null) {
                    pair.manager.removeServiceRequest(pair.channel, this.serviceRequest,
                            new EmptyActionListener("success, remove service request",
                                    "failure, remove service request"));
                }
            } else {
                Log.debug(TAG, "Invalid wifi direct pair=" + pair);
            }
            this.executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
            this.started = false;
        } else {
            Log.debug(TAG, "already stopped, skip");
        }
    }

    @Override
    public boolean isDiscoverable() {
        return this.connectionManager.isDiscoveryStarted();
    }

    /**
     * Results don't come back from this call; they arrive later through txtListener. The new
     * request from newInstance() asks for all DNS-SD services, and filtering happens in the
     * listener.
     */
    @Override
    public synchronized void search(boolean timebounded) {
        if (this.started) {
            Log.info(TAG, "starting wifi p2p searching");
            WifiDirectConnectionManager.WifiDirectPair pair = this.connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;
                if (this.serviceRequest != null) {
                    manager.removeServiceRequest(channel, this.serviceRequest,
                            new EmptyActionListener("success, remove service request",
                                    "failure, remove service request"));
                }
                this.serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
                manager.addServiceRequest(channel, this.serviceRequest, new EmptyActionListener(
                        "success, add service request", "failure, add service request"));
                manager.discoverServices(channel, new EmptyActionListener(
                        "success, discover services", "failure, discover services"));
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
        }
    }

    @Override
    public synchronized void stopSearch() {
        // searchComplete is reported only when the manager and channel are valid.
        if (this.started) {
            WifiDirectConnectionManager.WifiDirectPair pair = this.connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                pair.manager.clearServiceRequests(
                        pair.channel,
                        new EmptyActionListener("success, clear service requests",
                                "failure, clear service requests"));
                this.provider.searchComplete(this);
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
        }
    }

    /**
     * The service info is rebuilt from the local device on each call, so it reflects the current
     * friendly name.
     */
    @Override
    public synchronized void addDiscoveryRecord(Description service) {
        if (this.started) {
            Log.debug(TAG, "add discovery record=" + service.getSid());
            WifiP2pDnsSdServiceInfo serviceInfo = createServiceInfo(service);
            WifiDirectConnectionManager.WifiDirectPair pair = this.connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                pair.manager.addLocalService(pair.channel, serviceInfo, new EmptyActionListener(
                        "succsss, add local service=" + service,
                        "failure, add local service=" + service));
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
        }
    }

    /**
     * Builds the TXT record n (name), u (uuid), t (device type), a (access level), v (version) and
     * dpv=1, with the service id as instance name. For example, the 25-character name "Kitchen
     * Speaker Left Side" is sent as "Kitchen Speaker Left". The "_amzn-wplay._tcp" type here is
     * what txtListener filters on.
     */
    private WifiP2pDnsSdServiceInfo createServiceInfo(Description service) {
        Device device = WhisperLinkUtil.getLocalDevice(false);
        Map<String, String> record = new HashMap<String, String>(6);
        int length = device.getFriendlyName().length();
        if (length > MAX_FRIENDLY_NAME_SIZE) {
            length = MAX_FRIENDLY_NAME_SIZE;
        }
        record.put("n", device.getFriendlyName().substring(0, length));
        record.put("u", device.getUuid());
        record.put("t", String.valueOf(device.getDeviceType()));
        record.put("a", String.valueOf(service.getAccessLevel()));
        record.put("v", String.valueOf(service.getVersion()));
        record.put("dpv", String.valueOf(1));
        Log.debug(TAG, "device record pairs=" + record.values());
        return WifiP2pDnsSdServiceInfo.newInstance(service.getSid(),
                "_amzn-wplay._tcp", record);
    }

    @Override
    public synchronized void removeDiscoveryRecord(Description service) {
        if (this.started) {
            WifiP2pDnsSdServiceInfo serviceInfo = createServiceInfo(service);
            WifiDirectConnectionManager.WifiDirectPair pair = this.connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                pair.manager.removeLocalService(pair.channel, serviceInfo,
                        new EmptyActionListener("success: remove local service :" + service,
                                "Failed to remove local service=" + service));
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return this.connectionManager.isEnabled();
    }

    @Override
    public void makeDiscoverable() {
    }

    @Override
    public void stopDiscoverable() {
    }

    /**
     * Restarts with the provider saved by an earlier start and with a null callback and
     * serviceUpdate. It locks this so the started check and start happen as one step; start's own
     * lock is reentrant.
     */
    @Override
    public void onNetworkConnected(String networkType) {
        Log.debug(TAG, "network connected");
        synchronized (this) {
            if (!started) {
                try {
                    start(this.provider, null, null);
                } catch (NotSupportedException e) {
                    Log.error(TAG, "Fail to start wifi p2p explorer", e);
                }
            }
        }
    }

    /**
     * Reports every known non-local device as lost, not only those reached over Wi-Fi Direct.
     */
    @Override
    public void onNetworkDisconnected(String networkType) {
        Log.debug(TAG, "network disconnected");
        Registrar.Iface registrar = PlatformCoreManager.getPlatform().getRegistrar();
        try {
            List<Device> devices = registrar.getKnownDevices(null);
            for (Device device : devices) {
                if (WhisperLinkUtil.isLocalDevice(device)) {
                    continue;
                }
                this.provider.deviceLost(this, device);
            }
        } catch (TException e) {
            Log.warning(TAG, "Exception when connecting to registrar for searching", e);
        }
    }

    @Override
    public void clearDiscoveredCache() {
        synchronized (discoveredMacAddrs) {
            this.discoveredMacAddrs.clear();
        }
    }

    @Override
    public synchronized void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
        if (this.started) {
            Collection<Description> services = this.discoveryStore.getPublicServicesOnLocalDevice();
            Iterator<Description> iter = services.iterator();
            while (iter.hasNext()) {
                addDiscoveryRecord(iter.next());
            }
        }
    }

    @Override
    public synchronized void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean force) {
    }

    /**
     * Reflection errors are logged and swallowed, so a failure to rename the device never reaches
     * the caller.
     */
    private void setDeviceName(WifiP2pManager manager, WifiP2pManager.Channel channel) {
        Device device = WhisperLinkUtil.getLocalDevice(false);
        Class clazz = manager.getClass();
        try {
            Method method = clazz.getDeclaredMethod("setDeviceName");
            method.setAccessible(true);
            method.invoke(manager, channel, device.getFriendlyName(),
                    new EmptyActionListener("Success in setting device name",
                            "Fail to set device name"));
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (InvocationTargetException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (SecurityException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "Fail to set device name", e);
        }
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        return new String[] {"wfd"};
    }

    @Override
    public String getExplorerIdentifier() {
        return "wfd";
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    /**
     * Receives connection manager events; it is registered in start and removed in stop.
     */
    private final WifiDirectConnectionManager.WFDListener mWFDListener = new WifiDirectConnectionManager.WFDListener() {

        @Override
        public void setEnabled(boolean enabled) {
            // Enabling Wi-Fi Direct restarts the explorer if it stopped; disabling it reports the
            // known remote devices as lost.
            if (enabled) {
                onNetworkConnected("wfd");
            } else {
                onNetworkDisconnected("wfd");
            }
        }

        @Override
        public void deviceUpdated(WifiP2pDevice rawDevice) {
            // do nothing
        }

        @Override
        public void peersAvailable(final WifiP2pDeviceList peers) {
            // Runs the diff on the executor so the callback thread isn't blocked by registrar
            // calls. For example, if the previous set is {A,B} and the peers are now {B,C}, the
            // diff is {A}, the set becomes {B,C}, and devicesLost({A}) is called.
            executor.execute(new TaskExecutor.Task() {
                @Override
                protected void doRun() {
                    // all discovered macAddresses
                    Set<String> all = new HashSet<String>();
                    for (WifiP2pDevice device : peers.getDeviceList()) {
                        all.add(device.deviceAddress);
                    }
                    Log.debug(TAG, "all peers=" + all);
                    Set<String> diff = new HashSet<String>();
                    // The set is compared and replaced under one lock, so a concurrent
                    // clearDiscoveredCache can't interleave.
                    synchronized (discoveredMacAddrs) {
                        for (String member : discoveredMacAddrs) {
                            if (!all.contains(member)) {
                                diff.add(member);
                            }
                        }
                        discoveredMacAddrs.clear();
                        discoveredMacAddrs.addAll(all);
                    }

                    // these are lost devices
                    Log.debug(TAG, "lost peers=" + diff);
                    if (!diff.isEmpty()) {
                        devicesLost(diff);
                    }
                }
            });
        }

        // This synchronizes on the listener object, not the explorer; search takes the explorer's
        // lock itself. Only a change of state acts, and losing the connection triggers a fresh
        // non-timebounded search.
        @Override
        public synchronized void connected(boolean connected, String ipAddress) {
            Log.debug(TAG, "old connected=" + AndroidWifiP2pExplorer.this.connected
                    + ", new connected=" + connected);
            if (AndroidWifiP2pExplorer.this.connected != connected) {
                if (!connected) {
                    search(false);
                }
                AndroidWifiP2pExplorer.this.connected = connected;
            }
        }
    };

    /**
     * Filters on the callback thread and parses on the executor; records whose domain lacks the
     * service type are ignored.
     */
    final private WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
        @Override
        public void onDnsSdTxtRecordAvailable(final String fullDomain,
                final Map<String, String> record, final WifiP2pDevice p2pDevice) {
            Log.debug(TAG, "full domain=" + fullDomain + ", record=" + record.values()
                    + ", device=" + p2pDevice.deviceAddress);
            // not ours
            if (!fullDomain.contains("_amzn-wplay._tcp")) {
                return;
            }

            AndroidWifiP2pExplorer.this.executor.execute(new TaskExecutor.Task() {
                @Override
                protected void doRun() {
                    // The service id is the text before "._amzn-wplay._tcp".
                    // "amzn.act.sub._amzn-wplay._tcp.local." gives "amzn.act.sub".
                    int index = fullDomain.indexOf("._amzn-wplay._tcp");
                    String sid = fullDomain.substring(0, index);
                    Log.debug(TAG, "sid=" + sid);

                    AndroidMdnsRecord mdnsRecord = new AndroidMdnsRecord(sid);
                    // The route carries the peer's MAC address, which is the hardware address
                    // devicesLost later compares against.
                    Route route = RouteUtil.createRouteWithMacAddr(p2pDevice.deviceAddress);
                    Device device = AndroidMdnsUtil.populateDevice(record,
                            "wfd", route, mdnsRecord);
                    // Device and service are each built from the TXT record; if either can't be
                    // built, nothing is reported.
                    if (device == null) {
                        Log.info(TAG, "Unable to create Device from text record, bailing.");
                        return;
                    }

                    Description description = AndroidMdnsUtil.populateService(record, mdnsRecord);
                    if (description == null) {
                        Log.info(TAG, "Unable to create Description from text record, bailing.");
                        return;
                    }
                    Log.debug(TAG,
                            "created device=" + WhisperLinkUtil.printDeviceUuid(device)
                                    + ", description=" + description);
                    // The device is reported before its service, so the provider already knows the
                    // device when the service arrives.
                    provider.deviceFound(AndroidWifiP2pExplorer.this, device);
                    provider.serviceFound(AndroidWifiP2pExplorer.this, description, device);
                }
            });
        }
    };

    /**
     * Only logs; it exists because setDnsSdResponseListeners takes a service listener together
     * with the TXT listener, and all data comes from TXT records.
     */
    final private WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
        @Override
        public void onDnsSdServiceAvailable(String sid, String type, final WifiP2pDevice p2pDevice) {
            Log.debug(TAG, "sid=" + sid + "type=" + type + "device=" + p2pDevice.deviceAddress);
        }
    };

    /**
     * Logs the outcome of each asynchronous Wi-Fi P2P call; success or failure never changes
     * explorer state.
     */
    public static class EmptyActionListener implements WifiP2pManager.ActionListener {
        private final String successLog;
        private final String failureLog;

        public EmptyActionListener(String success, String failure) {
            this.successLog = success;
            this.failureLog = failure;
        }

        @Override
        public void onSuccess() {
            Log.debug(TAG, successLog);
        }

        @Override
        public void onFailure(int reason) {
            // The reason is the integer failure code passed by WifiP2pManager, logged unchanged.
            Log.debug(TAG, failureLog + ". Reason :" + reason);
        }
    }
}
