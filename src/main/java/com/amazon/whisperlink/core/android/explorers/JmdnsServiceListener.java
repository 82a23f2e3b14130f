package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Turns the device manager records that mDNS browsing finds into devices and services: a record
 * whose snapshot hash is known gives the services seen under it, else they are exchanged with the
 * device's device manager. The account hint of a device is the subtype of its record. A record
 * that goes away makes its device lost.
 */
public class JmdnsServiceListener implements ServiceListener {
    private static final String TAG = "JmdnsServiceListener";

    private final JmdnsExplorer explorer;
    private final JmdnsManager manager;
    private final DescriptionProvider provider;

    /**
     * The record name last acted on, by device uuid.
     */
    private final Map<String, String> names = new HashMap<String, String>();

    public JmdnsServiceListener(JmdnsExplorer explorer, JmdnsManager manager, DescriptionProvider provider) {
        this.explorer = explorer;
        this.manager = manager;
        this.provider = provider;
    }

    public synchronized void clearDiscoveredCache() {
        names.clear();
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        manager.resolve(event.getType(), event.getName(), event.getInfo().getSubtype());
    }

    @Override
    public synchronized void serviceRemoved(ServiceEvent event) {
        AndroidMdnsRecord record = AndroidMdnsUtil.parseAvahiServiceName(event.getName());
        if (record != null && event.getName().equals(names.get(record.getUuid()))) {
            names.remove(record.getUuid());
            Device device = new Device();
            device.setUuid(record.getUuid());
            Log.debug(TAG, "Record removed " + event.getName());
            provider.deviceLost(explorer, device);
        }
    }

    /**
     * Acts once on each record name, when it is resolved with its TXT pairs.
     */
    @Override
    public synchronized void serviceResolved(ServiceEvent event) {
        String name = event.getName();
        ServiceInfo info = event.getInfo();
        AndroidMdnsRecord record = AndroidMdnsUtil.parseAvahiServiceName(name);
        Inet4Address[] addresses = info.getInet4Addresses();
        if (record == null || !info.getPropertyNames().hasMoreElements() || addresses.length == 0
                || name.equals(names.get(record.getUuid()))) {
            return;
        }
        Map<String, String> txt = new HashMap<String, String>();
        for (String key : Collections.list(info.getPropertyNames())) {
            txt.put(key, info.getPropertyString(key));
        }
        Route route = new Route();
        route.setIpv4(addresses[0].getHostAddress());
        route.setUnsecurePort(info.getPort());
        Device device = AndroidMdnsUtil.populateDevice(txt, "inet", route, record);
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            return;
        }
        device.accountHint = StringUtil.isEmpty(info.getSubtype()) ? null : info.getSubtype();
        Log.debug(TAG, "Record resolved " + name);

        List<Description> services = provider.getDiscoveryStore().getServicesForHash(record.getSnapshotHash());
        // jmdns does not always resolve a record with its subtype, the account hint: then ask the device
        if (services == null || device.accountHint == null) {
            DeviceServices exchanged = DiscoveryUtil.exchangeServicesAndGetDeviceServices("inet", device, explorer);
            if (exchanged == null) {
                return;
            }
            device = exchanged.getDevice();
            services = exchanged.getServices();
            provider.getDiscoveryStore().addToHashServiceMap(services);
        }
        List<Description> known = PlatformCoreManager.getPlatform().getRegistrar().getServicesByDevice(device);
        provider.deviceFound(explorer, device);
        DiscoveryUtil.diffServices(provider, explorer, device, known, services);
        names.put(record.getUuid(), name);
    }
}
