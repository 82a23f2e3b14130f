package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;

import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * Explorer over mDNS on the Wi-Fi or Ethernet network: advertises the device manager record of
 * this device and browses for those of other devices, through its {@link JmdnsManager}.
 */
public class JmdnsExplorer implements Explorer {
    private static final String TAG = "JmdnsExplorer";
    private static final long STOP_TIMEOUT = 10 * 1000L;

    private final Context context;
    private final JmdnsManager manager;
    private DescriptionProvider provider;
    private Registrar.Iface registrar;
    private volatile boolean started;

    public JmdnsExplorer(Context context) {
        this.context = context;
        this.manager = new JmdnsManager(context, this);
    }

    /**
     * Starts mDNS when the network is Wi-Fi or Ethernet, and browses for all devices.
     */
    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar,
            ServiceUpdate serviceUpdate) {
        this.provider = provider;
        this.registrar = registrar;
        manager.start(provider, registrar);
        manager.search(false);
        started = true;
    }

    /**
     * Returns when mDNS has stopped and the devices it found are reported lost.
     */
    @Override
    public synchronized void stop(boolean clearCache) {
        manager.stop();
        if (clearCache) {
            manager.clearDiscoveredCache();
        }
        try {
            manager.awaitQueuedTasks(STOP_TIMEOUT);
        } catch (InterruptedException e) {
            Log.warning(TAG, "Interrupted while stopping");
            Thread.currentThread().interrupt();
        }
        started = false;
    }

    @Override
    public boolean isDiscoverable() {
        return started;
    }

    @Override
    public void search(boolean timebounded) {
        manager.search(false);
    }

    @Override
    public void stopSearch() {
        manager.stopSearch();
    }

    /**
     * A local service added or removed: the device manager record is advertised with the new
     * snapshot hash.
     */
    @Override
    public void addDiscoveryRecord(Description description) {
        makeDiscoverable();
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
        makeDiscoverable();
    }

    @Override
    public boolean isEnabled() {
        return DiscoveryUtil.isWifiOrEthernetConnected(context);
    }

    @Override
    public void makeDiscoverable() {
        manager.addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
    }

    @Override
    public void stopDiscoverable() {
        manager.removeDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
    }

    @Override
    public void onNetworkConnected(String networkType) {
        Log.debug(TAG, "network connected " + networkType);
        start(provider, registrar, null);
    }

    @Override
    public void onNetworkDisconnected(String networkType) {
        Log.debug(TAG, "network disconnected " + networkType);
        manager.stop();
        started = false;
    }

    @Override
    public void clearDiscoveredCache() {
        manager.clearDiscoveredCache();
    }

    /**
     * Advertises the device manager record, named with the snapshot hash of the local services.
     */
    @Override
    public void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
        makeDiscoverable();
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean force) {
        makeDiscoverable();
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        return new String[] {"inet"};
    }

    @Override
    public String getExplorerIdentifier() {
        return "mdns";
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }
}
