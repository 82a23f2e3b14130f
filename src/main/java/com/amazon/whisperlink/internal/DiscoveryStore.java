package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

/**
 * What explorers share about the services of devices: this device's public services, and the
 * service lists seen under each snapshot hash (a hash of a device's public services, advertised in
 * its discovery record), so that a device whose hash is known needs no exchange of services.
 */
public class DiscoveryStore {
    private static final String TAG = "DiscoveryStore";

    private static final int SNAPSHOT_HASH_BYTES = 4;

    private final DescriptionProvider provider;

    private final Registrar.Iface registrar;

    private final Map<String, List<Description>> hashServices = new ConcurrentHashMap<>();

    public DiscoveryStore(DescriptionProvider provider, Registrar.Iface registrar) {
        this.provider = provider;
        this.registrar = registrar;
    }

    /**
     * @return the services registered on this device that other devices may find
     */
    public Collection<Description> getPublicServicesOnLocalDevice() {
        List<Description> services = new ArrayList<>();
        try {
            for (Description description : registrar.getLocalRegisteredServices()) {
                if (description.getAccessLevel() == AccessLevel.ALL.getValue()) {
                    services.add(description);
                }
            }
        } catch (TException e) {
            Log.error(TAG, "Could not read the local services", e);
        }
        return services;
    }

    public String getLocalSnapshotHash() {
        return getSnapshotHash(getPublicServicesOnLocalDevice());
    }

    /**
     * @return the hash, in hex, of the services whatever their order
     */
    public static String getSnapshotHash(Collection<Description> services) {
        List<Description> sorted = new ArrayList<>(services);
        Collections.sort(sorted, new Comparator<Description>() {
            @Override
            public int compare(Description a, Description b) {
                return a.getSid().compareTo(b.getSid());
            }
        });
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Description description : sorted) {
                digest.update(description.toString().getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < SNAPSHOT_HASH_BYTES; i++) {
                hex.append(String.format("%02x", hash[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addSelfToHashServiceMap() {
        addToHashServiceMap(getPublicServicesOnLocalDevice());
    }

    /**
     * Keeps the services under their snapshot hash.
     */
    public void addToHashServiceMap(Collection<Description> services) {
        hashServices.put(getSnapshotHash(services), new ArrayList<>(services));
    }

    /**
     * Reports each other device with a route of the explorer as lost.
     */
    public void disableAllDevices(Explorer explorer) {
        DiscoveryUtil.disableDiscoveredDevices(explorer, provider, registrar);
    }

    /**
     * @return the services seen under the snapshot hash, null if it is not known
     */
    public List<Description> getServicesForHash(String snapshotHash) {
        return hashServices.get(snapshotHash);
    }
}
