package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.NotSupportedException;

/**
 * A way of finding other devices (mDNS, Wi-Fi Direct): it advertises this device's discovery
 * records, searches for others and reports what it finds and loses to its DescriptionProvider.
 */
public interface Explorer {

    void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate serviceUpdate)
            throws NotSupportedException;

    void stop(boolean clearCache);

    boolean isDiscoverable();

    void search(boolean timebounded);

    void stopSearch();

    void addDiscoveryRecord(Description description);

    void removeDiscoveryRecord(Description description);

    boolean isEnabled();

    void makeDiscoverable();

    void stopDiscoverable();

    void onNetworkConnected(String networkType);

    void onNetworkDisconnected(String networkType);

    void clearDiscoveredCache();

    void announceDiscoveryRecords(ServiceUpdate serviceUpdate);

    void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean force);

    /**
     * @return the ids of the channels ("inet", "wfd") of the routes this explorer finds
     */
    String[] getAssociatedTransportIdentifiers();

    String getExplorerIdentifier();

    boolean isExplorerPrivate();
}
