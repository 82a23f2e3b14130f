package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

/**
 *  A class to manage discovery of WL devices through JMDNS.
 */
public class JmdnsManager {
    private static final String TAG = "JmdnsManager";

    private static final String JMDNS_EXECUTOR_NAME = "JmdnsExecutor";
    private static final int JMDNS_EXECUTOR_NUM_OF_THREADS = 1;

    private static final String WP_SERVICE_TYPE = "_amzn-wplay._tcp.local.";
    private static final String LOCAL_TYPE = ".local.";

    private static int sequenceNumber = AndroidMdnsUtil.createRandomSequence();

    private final Context context;
    private final JmdnsExplorer explorer;
    private TaskExecutor jmdnsExecutor;
    private JmDNS jmdns;
    private WifiManager.MulticastLock multicastLock;
    private volatile boolean isStarted;
    private Registrar.Iface registrar;
    private volatile String lastPerformedSearch;
    private JmdnsServiceListener serviceListener;
    private DescriptionProvider descriptionProvider;
    private DiscoveryStore discoveryStore;
    private String lastUpdatedSnapshot;
    private Device lastUpdatedDevice;


    /**
     * Create an instance of {@link JmdnsManager}
     *
     * @param context
     *            Application context for this instance.
     * @param explorer
     *            Explorer that uses JMDNS.
     */
    public JmdnsManager(final Context context, final JmdnsExplorer explorer) {
        this.context = context;
        this.explorer = explorer;
        this.jmdnsExecutor = new TaskExecutor(JmdnsManager.class.getSimpleName()
                + JMDNS_EXECUTOR_NAME);
        jmdnsExecutor.initialize(JMDNS_EXECUTOR_NUM_OF_THREADS);
    }

    private synchronized ServiceListener getServiceListener() {
        if (serviceListener == null) {
            serviceListener = new JmdnsServiceListener(explorer, this, descriptionProvider);
        }
        return serviceListener;
    }

    /**
     * This is asynchronously called by JmdnsExplorer, upon on start().
     *
     * @param provider
     *            Provider of descriptions and the discovery store.
     * @param registrar
     *            Registrar used when disabling discovered devices.
     */
    public void start(DescriptionProvider provider, Registrar.Iface registrar) {
        this.descriptionProvider = provider;
        this.discoveryStore = provider.getDiscoveryStore();
        this.registrar = registrar;
        startJmdns();
    }

    /**
     * This is asynchronously called by JmdnsExplorer, upon on stop().
     */
    public void stop() {
        stopJmdns();
    }

    /**
     * Start the Jmdns runner and asynchronously do all the setups.
     */
    private void startJmdns() {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                if (isStarted) {
                    Log.info(TAG, "Ignoring start, already started.");
                    return;
                }

                // Nothing can be done if not on Wi-Fi or Ethernet.
                if (!DiscoveryUtil.isWifiOrEthernetConnected(context)) {
                    Log.info(TAG, "Ignoring start, network is not connected.");
                    return;
                }

                Log.info(TAG, "Starting JMDNS");
                try {
                    acquireMulticastLock();
                    jmdns = JmDNS.create(InetAddress.getByName(DeviceUtil
                            .getLocalWlanOrEthernetIPAddress()));
                    isStarted = true;
                    doSearch(true); // After setting up JMDNS. look for other devices.
                    createOrResetService(WhisperLinkUtil.getDeviceManagerServiceDescription());
                } catch (IOException e) {
                    Log.error(TAG, "Failed to initialize JMDNS", e);
                    releaseMulticastLock();
                    Log.metric(null, "JMDNS_START_FAILURE", Log.LogHandler.Metrics.COUNTER, 1.0);
                }
            }
        });
    }

    /**
     * Stop the Jmdns runner and asynchronously do all the clean ups.
     */
    private void stopJmdns() {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.info(TAG, "Ignoring stop, already stopped.");
                    return;
                }

                // Before stopping JMDNS, first clean up.
                unregisterService();

                try {
                    Log.info(TAG, "Stopping JMDNS");
                    jmdns.close();
                } catch (IOException e) {
                    Log.error(TAG, "Failed to close JMDNS", e);
                    Log.metric(null, "JMDNS_STOP_FAILURE", Log.LogHandler.Metrics.COUNTER, 1.0);
                } finally {
                    releaseMulticastLock();
                }
                isStarted = false;

                DiscoveryUtil.disableDiscoveredDevices(explorer, descriptionProvider, registrar);
            }
        });
    }

    /**
     * Waits, for at most the given time, until the tasks queued before this call (a stop among
     * them) are done.
     */
    public void awaitQueuedTasks(long timeoutMs) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * This is to do a mDNS WPlay service browsing through JMDNS. This means it will discover other
     * WPlay compatible devices on the same local network/broadcast domain.
     * <p/>
     * Multiple search can be done if subscription changes or multiple users are registered.
     *
     * @param accountOnly
     *            True if look for account specific type, false if look for WPlay type.
     */
    public void search(final boolean accountOnly) {
        jmdnsExecutor.execute(new Runnable() {

            @Override
            public void run() {
                doSearch(accountOnly);
            }
        });
    }

    /**
     * Reset registration such that it will trigger refresh registration and searching.
     *
     * @param device
     *            The device with the new registration information of the device to be used when
     *            reregistering with the discovery mechanism.
     */
    public void resetSearch(final Device device) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (lastUpdatedDevice == null || !StringUtil.sameString(lastUpdatedDevice.getAccountHint(),
                        device.getAccountHint())) {
                    Log.debug(TAG, "account hint changed, disable all devices known");
                    discoveryStore.disableAllDevices(explorer);
                    doSearch(true);
                }
            }
        });
    }

    /**
     * Start the Jmdns search
     *
     * @param accountOnly
     *            True if look for account specific type, false if look for WPlay type.
     */
    private void doSearch(boolean accountOnly) {
        if (isStarted && jmdns != null) {
            try {
                // For the sake of simplicity. Remove previously added listener before adding new
                // one.
                removeSearchListener();

                final String findWpType = accountOnly ? getTypeWithSubType() : WP_SERVICE_TYPE;
                if (findWpType == null) {
                    Log.info(TAG, "Not searching, account hint null or empty");
                    return;
                }
                jmdns.addServiceListener(findWpType, getServiceListener());
                lastPerformedSearch = findWpType;
            } catch (Exception e) {
                Log.error(TAG, "failed adding service listener", e);
            }
        }
    }

    /**
     * Stop the JMDNS search only. (This should be used for just pausing)
     */
    public void stopSearch() {
        jmdnsExecutor.execute(new Runnable() {

            @Override
            public void run() {
                if (isStarted && jmdns != null) {
                    removeSearchListener();
                }
                descriptionProvider.searchComplete(explorer);
            }
        });
    }

    /**
     * Removes search listener only if it was previously added.
     */
    private void removeSearchListener() {
        try {
            if (lastPerformedSearch != null) {
                jmdns.removeServiceListener(lastPerformedSearch, getServiceListener());
                lastPerformedSearch = null;
            }
        } catch (Exception e) {
            Log.error(TAG, "failed removing service listener", e);
        }
    }

    /**
     * Try to get the account hint of the current logged in user of this Android app.
     *
     * @return The WPlay service type with the account hint as subtype, or null if there is no
     *         account hint.
     */
    private String getTypeWithSubType() {
        final String hint = AndroidMdnsUtil.getAccountHint();

        if (!StringUtil.isEmpty(hint)) {
            return "_" + hint + "._sub." + WP_SERVICE_TYPE;
        }

        return null;
    }

    /**
     * Should be used to start a jmdns registration for the specified description.
     *
     * @param description
     *            The description for which to start registration.
     */
    public void addDiscoveryRecord(final Description description) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createOrResetService(description);
            }
        });
    }

    /**
     * Should be used to stop the jmdns registration for the specified description.
     *
     * @param description
     *            The description for which to stop registration.
     */
    public void removeDiscoveryRecord(final Description description) {
        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Cannot remove service for Description: "
                    + description);
        } else {
            unregisterServiceOnExecutor();
        }
    }

    /**
     * Enqueue the unregister request on the executor thread.
     */
    private void unregisterServiceOnExecutor() {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                unregisterService();
            }
        });
    }

    /**
     * Unregister all services. Asynchronously invoked when the last record disconnects.
     */
    private void unregisterService() {
        if (jmdns != null) {
            lastUpdatedDevice = null;
            lastUpdatedSnapshot = null;

            try {
                jmdns.unregisterAllServices();
            } catch (Exception e) {
                Log.error(TAG, "failed unregistering service", e);
            }
        }
    }

    /**
     * Tell the Listeners to forget all previous discoveries and start the discovery process freshly
     */
    public synchronized void clearDiscoveredCache() {
        if (serviceListener != null) {
            serviceListener.clearDiscoveredCache();
        }
        if (jmdns != null) {
            ((JmDNSImpl) jmdns).getCache().clear();
        }
    }

    /**
     * Hint jmdns that something about the current subscription has changed (This is only done if
     * Jmdns is already started.
     *
     * @param description
     *            The description used for this hint.
     */
    private void createOrResetService(final Description description) {
        if (jmdns == null) {
            Log.warning(TAG, "Jmdns not initialized. Abort registering service");
            return;
        } else if (!isStarted) {
            Log.warning(TAG, "Jmdns not start. Abort registering service");
            return;
        }

        Log.debug(TAG, "Creating or resetting service for Description: "
                + description);

        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Unable to create or reset service for Description: "
                    + description);
            return;
        }
        try {
            jmdns.unregisterAllServices();
        } catch (Exception e) {
            Log.error(TAG, "Failed unregistering service", e);
            return;
        }

        final String snapshotHash = discoveryStore.getLocalSnapshotHash();
        final Device currDevice = WhisperLinkUtil.getLocalDevice(true);
        final boolean deviceOrSnapshotChanged = !(currDevice.equals(lastUpdatedDevice) && StringUtil
                .sameString(lastUpdatedSnapshot, snapshotHash));
        Log.debug(
                TAG,
                String.format("Last updated snapshot: %s Current snapshot: %s Changed: %s",
                        lastUpdatedSnapshot, snapshotHash, deviceOrSnapshotChanged));
        registerService(currDevice, description, snapshotHash, deviceOrSnapshotChanged);
        discoveryStore.addSelfToHashServiceMap();
    }

    /**
     * Register the service with the provided parameters
     */
    private void registerService(final Device currDevice, final Description description,
            final String snapshotHash, boolean deviceOrSnapshotChanged) {
        if (deviceOrSnapshotChanged) {
            sequenceNumber = AndroidMdnsUtil.getNextSequence(sequenceNumber);
        }

        if (!currDevice.getRoutes().containsKey("inet")) {
            Log.warning(TAG,
                    "skipping registerService as local device does not contain inet route");
            return;
        }

        final int unsecurePort = currDevice.getRoutes().get("inet")
                .getUnsecurePort();

        final String serviceName = AndroidMdnsUtil.compileAvahiServiceName(description.getSid(),
                currDevice.getUuid(), snapshotHash, sequenceNumber);
        final Map<String, String> txtRecords = AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp",
                null, currDevice, description);

        // Remove any keys with empty values to avoid sending as "=" over the network.
        Iterator<Map.Entry<String, String>> iterator = txtRecords.entrySet().iterator();
        while (iterator.hasNext()) {
            if (StringUtil.isEmpty(iterator.next().getValue())) {
                iterator.remove();
            }
        }

        ServiceInfo wpServiceInfo = ServiceInfo.create(WP_SERVICE_TYPE, serviceName,
                AndroidMdnsUtil.getAccountHint(), unsecurePort, 0, 0, txtRecords);
        try {
            jmdns.registerService(wpServiceInfo);
            lastUpdatedSnapshot = snapshotHash;
            lastUpdatedDevice = currDevice;
            Log.debug(TAG, "Successfully registered. Service Name: " + wpServiceInfo.getName());
        } catch (IOException e) {
            Log.error(TAG, "Failed to register service", e);
        }
    }

    /**
     * Resolve the provided service type, name, and subtype
     * @param type
     *            The type associated with the service
     * @param name
     *            The name of the service
     * @param subtype
     *            The subtype associated with the service
     */
    public void resolve(String type, String name, String subtype) {
        Log.info(TAG, String.format("Requesting to resolve service "
                + "Service Type: %s "
                + "Service Name: %s "
                + "Subtype: %s",
                type, name, subtype));
        jmdns.requestServiceInfo(type, name);
    }

    /**
     * Acquire the multicast lock if necessary.
     */
    private void acquireMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            return;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("WP JMDNS Explorer");
        multicastLock.acquire();
        Log.debug(TAG, "Multicast Lock acquired");
    }

    /**
     * Release the multicast lock if held.
     */
    private void releaseMulticastLock() {
        if (multicastLock == null || !multicastLock.isHeld()) {
            return;
        }
        multicastLock.release();
        multicastLock = null;
        Log.debug(TAG, "Multicast Lock released");
    }
}
