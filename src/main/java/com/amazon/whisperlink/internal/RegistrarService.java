/*
 * Keeps, for each device uuid, the services available now, every service ever added and the last
 * known Device, and serves them through the Thrift Registrar interface. Local registrations and
 * explorer events (deviceFound, serviceFound, deviceLost, serviceLost) all end in serviceAdded or
 * serviceRemoved. Those update the maps and queue one notification per registered listener on the
 * notifier. The notifier is initialised in onServerStart and shut down in onServerStop. Services
 * with access level ALL are also handed to each explorer of the platform, so other devices can
 * find them.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;

/**
 * The registrar of this device: its services and callbacks, the devices it knows with their
 * services, and the listeners told when a service is added or removed. The first system service.
 */
public class RegistrarService extends DefaultSystemService implements Registrar.Iface, DescriptionProvider {
    private static final String TAG = "RegistrarService";

    public static final Description DESCRIPTION = new Description("amzn.reg", "Registrar",
            AccessLevel.LOCAL.getValue(), 0, 0, (short) 1);

    private static final String DEFAULT_CALLBACK_PREFIX = "cb";

    /**
     * Static, so sids stay unique across all RegistrarService instances in the process; each
     * registerCallback takes the next number, starting at 1.
     */
    private static final AtomicInteger callbackCount = new AtomicInteger();

    /**
     * Services by device uuid, then by sid: the current ones and all ever seen.
     */
    private final Map<String, Map<String, Description>> services = new ConcurrentHashMap<>();

    /**
     * Like services, but serviceRemoved never drops from it: a sid added once stays, which lets
     * getKnownDevices find devices that had a service and lost it.
     */
    private final Map<String, Map<String, Description>> tracked = new ConcurrentHashMap<>();

    /**
     * Last known Device per uuid. Nothing here removes an entry; deviceLost replaces it with a
     * copy. Because serviceAdded puts the device before creating its inner maps, list() finds a
     * Device for every uuid in services or tracked.
     */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    /**
     * Which application registered each local service sid; filled by registerService when
     * callerAppId finds one, read by getAppId.
     */
    private final Map<String, String> appIds = new ConcurrentHashMap<>();

    /**
     * Callbacks told of each add, removal and search end; copy-on-write, so the loops that queue
     * notifications iterate a snapshot while listeners are added or removed.
     */
    private final List<DeviceCallback> listeners = new CopyOnWriteArrayList<>();

    private final TaskExecutor notifier = new TaskExecutor(TAG);

    private final DiscoveryStore discoveryStore = new DiscoveryStore(this, this);

    @Override
    public Description getSystemServiceDescription() {
        return DESCRIPTION;
    }

    @Override
    public TProcessor createProcessor() {
        return new Registrar.Processor<Registrar.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void onServerStart() {
        // serviceAdded, serviceRemoved and searchComplete all queue their listener calls on this
        // executor.
        notifier.initialize(1);
    }

    @Override
    public void onServerStop() {
        notifier.shutDown(1000, 2000);
    }

    @Override
    public void registerService(Description description, List<String> ipAddresses) {
        // Kept only when an app id is found; registering a sid again from another app overwrites
        // the earlier entry.
        String appId = callerAppId();
        if (appId != null) {
            appIds.put(description.getSid(), appId);
        }
        // The local device replaces any stored Device of its uuid, and listeners are told even
        // when the sid was already registered.
        serviceAdded(WhisperLinkUtil.getLocalDevice(true), description);
        announce(description, true);
    }

    @Override
    public void deregisterService(Description description) {
        serviceRemoved(WhisperLinkUtil.getLocalDevice(true), description);
        // Explorers are told even when serviceRemoved found nothing to remove.
        announce(description, false);
    }

    /**
     * A change of the services other devices find: each explorer adds or removes its record.
     */
    private static void announce(Description description, boolean added) {
        // Only services open to ALL are advertised; other access levels stay known only to this
        // registrar.
        if (description.getAccessLevel() == AccessLevel.ALL.getValue()) {
            for (Explorer explorer : PlatformCoreManager.getPlatform().getExplorers()) {
                if (added) {
                    explorer.addDiscoveryRecord(description);
                } else {
                    explorer.removeDiscoveryRecord(description);
                }
            }
        }
    }

    /**
     * Gives the callback a unique sid that starts with the sid it asks for (or "cb").
     */
    @Override
    public DeviceCallback registerCallback(Description callbackService) {
        // Works on a copy, so the caller's Description keeps its sid. Example: sid "player" gives
        // "player.1", then a call with a null sid gives "cb.2". The callback is not added to
        // listeners; that takes addRegistrarListener.
        Description registered = new Description(callbackService);
        String prefix = callbackService.getSid() == null ? DEFAULT_CALLBACK_PREFIX : callbackService.getSid();
        registered.setSid(prefix + "." + callbackCount.incrementAndGet());
        DeviceCallback callback = new DeviceCallback();
        callback.setDevice(WhisperLinkUtil.getLocalDevice(true));
        callback.callbackService = registered;
        Log.debug(TAG, "Callback registered " + WhisperLinkUtil.printDeviceCallback(callback));
        return callback;
    }

    @Override
    public void deregisterCallback(DeviceCallback callback) {
        // Same as removeRegistrarListener; the sid number is not reused.
        listeners.remove(callback);
    }

    @Override
    public List<Description> getServicesByDevice(Device device) {
        Map<String, Description> found = services.get(device.getUuid());
        // A copy, so callers cannot change the stored map; an unknown uuid gives an empty list,
        // not null.
        return found == null ? new ArrayList<Description>() : new ArrayList<Description>(found.values());
    }

    /**
     * @param filter null for all; else the devices with (or, when unavailable is set, that had and
     *               no longer have) a service of the filter's sid
     */
    @Override
    public List<Device> getKnownDevices(DescriptionFilter filter) {
        List<Device> known = new ArrayList<>();
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            String uuid = entry.getKey();
            // && binds before ||, so a null filter matches every device; otherwise both the device
            // test and the service test must hold. Example: d1 added sid "x" and then lost it.
            // tracked has d1/x, and services holds an empty map for d1. Filter sid "x" with
            // unavailable set matches d1; without unavailable it does not.
            if (filter == null || (filter.device == null || uuid.equals(filter.device.getUuid()))
                    && (filter.unavailable ? has(tracked, uuid, filter.sid) && !has(services, uuid, filter.sid)
                    : has(services, uuid, filter.sid))) {
                known.add(entry.getValue());
            }
        }
        return known;
    }

    private static boolean has(Map<String, Map<String, Description>> store, String uuid, String sid) {
        Map<String, Description> found = store.get(uuid);
        // With a null sid any service counts; an empty inner map, left after the last removal,
        // counts as none.
        return found != null && (sid == null ? !found.isEmpty() : found.containsKey(sid));
    }

    @Override
    public void addRegistrarListener(DeviceCallback callback) {
        // Duplicates by equals are not added, so each listener is queued once per event.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    @Override
    public void removeRegistrarListener(DeviceCallback callback) {
        listeners.remove(callback);
    }

    @Override
    public List<DeviceServices> getAllServices() {
        return list(services);
    }

    @Override
    public List<DeviceServices> getAllTrackedServices() {
        return list(tracked);
    }

    private List<DeviceServices> list(Map<String, Map<String, Description>> store) {
        List<DeviceServices> all = new ArrayList<>();
        for (Map.Entry<String, Map<String, Description>> entry : store.entrySet()) {
            // Devices whose services were all removed still appear, with an empty list.
            all.add(new DeviceServices(devices.get(entry.getKey()),
                    new ArrayList<Description>(entry.getValue().values())));
        }
        return all;
    }

    @Override
    public List<Description> getLocalRegisteredServices() {
        // Only the uuid of the local device matters for the lookup.
        return getServicesByDevice(WhisperLinkUtil.getLocalDevice(false));
    }

    /**
     * @return the application that registered the local service sid, null if unknown
     */
    @Override
    public String getAppId(String sid) throws TException {
        return appIds.get(sid);
    }

    /**
     * A service is available on the device: recorded, and the listeners are told.
     */
    public void serviceAdded(Device device, Description description) {
        // The passed device replaces the stored one, routes included; serviceFound merges known
        // routes in first.
        devices.put(device.getUuid(), device);
        // putIfAbsent then get, so concurrent first adds for one device share one inner map
        // instead of overwriting each other.
        services.putIfAbsent(device.getUuid(), new ConcurrentHashMap<String, Description>());
        // A second add of the same sid replaces the description and notifies again.
        services.get(device.getUuid()).put(description.getSid(), description);
        tracked.putIfAbsent(device.getUuid(), new ConcurrentHashMap<String, Description>());
        tracked.get(device.getUuid()).put(description.getSid(), description);
        Log.debug(TAG, "Service added " + description.getSid() + " on " + WhisperLinkUtil.printDeviceUuid(device));
        notifyListeners(true, device, description);
    }

    /**
     * A service is gone from the device: dropped, and the listeners are told.
     */
    public void serviceRemoved(Device device, Description description) {
        Map<String, Description> found = services.get(device.getUuid());
        // Nothing is told when the sid was absent, so repeated removals notify once. The inner map
        // stays even when empty, and tracked is untouched.
        if (found == null || found.remove(description.getSid()) == null) {
            return;
        }
        Log.debug(TAG, "Service removed " + description.getSid() + " on " + WhisperLinkUtil.printDeviceUuid(device));
        notifyListeners(false, device, description);
    }

    @Override
    public DiscoveryStore getDiscoveryStore() {
        return discoveryStore;
    }

    /**
     * Keeps the device found, with the routes it is known by on other explorers.
     */
    @Override
    public void deviceFound(Explorer explorer, Device device) {
        devices.put(device.getUuid(), withKnownRoutes(device));
    }

    private Device withKnownRoutes(Device device) {
        Device known = devices.get(device.getUuid());
        if (known != null && known.getRoutes() != null) {
            for (Map.Entry<String, Route> route : known.getRoutes().entrySet()) {
                // Routes of the found device win; the stored device only adds channels the found
                // one lacks. Example: stored {inet, wfd} and found {inet} give found's inet plus
                // stored wfd. The passed device itself is changed and returned.
                if (device.getRoutes() == null || !device.getRoutes().containsKey(route.getKey())) {
                    device.putToRoutes(route.getKey(), route.getValue());
                }
            }
        }
        return device;
    }

    /**
     * Drops the routes of the explorer from the device; with none left, its services are removed
     * (the listeners told of the device as it was reached).
     */
    @Override
    public void deviceLost(Explorer explorer, Device device) {
        Device known = devices.get(device.getUuid());
        // Unknown devices and this device are never changed by a loss.
        if (known == null || WhisperLinkUtil.isLocalDevice(known)) {
            return;
        }
        Map<String, Route> routes = new HashMap<>();
        if (known.getRoutes() != null) {
            routes.putAll(known.getRoutes());
        }
        // Example: routes {inet, wfd} and an explorer with ids ["inet"] leave {wfd}, so the device
        // keeps its services.
        routes.keySet().removeAll(Arrays.asList(explorer.getAssociatedTransportIdentifiers()));
        Log.debug(TAG, "Device lost " + WhisperLinkUtil.printDeviceUuid(known) + ", routes left " + routes.keySet());
        if (routes.isEmpty()) {
            // Removal and notification use the stored device with all its routes, before it is
            // replaced below.
            for (Description description : getServicesByDevice(known)) {
                serviceRemoved(known, description);
            }
        }
        // known itself is left unchanged; this copy with the remaining routes replaces it, and the
        // uuid stays in devices even with no route left.
        Device left = new Device();
        left.setUuid(known.getUuid());
        left.setFriendlyName(known.getFriendlyName());
        left.deviceType = known.deviceType;
        left.exInfo = known.exInfo;
        left.accountHint = known.accountHint;
        left.routes = routes;
        devices.put(left.getUuid(), left);
    }

    @Override
    public void serviceFound(Explorer explorer, Description description, Device device) {
        // Routes are merged before serviceAdded stores the device, so a service found on one
        // channel does not drop routes learned on others.
        serviceAdded(withKnownRoutes(device), description);
    }

    @Override
    public void serviceLost(Explorer explorer, Description description, Device device) {
        // The service goes, but the stored device and its routes stay as they are.
        serviceRemoved(device, description);
    }

    @Override
    public void searchComplete(Explorer explorer) {
        // Read once, before the queued tasks run.
        final String explorerId = explorer.getExplorerIdentifier();
        for (final DeviceCallback listener : listeners) {
            notifier.execute(new Runnable() {
                @Override
                public void run() {
                    Connection<RegistrarCb.Iface, RegistrarCb.Client> connection =
                            new Connection<RegistrarCb.Iface, RegistrarCb.Client>(listener, new RegistrarCb.Client.Factory());
                    try {
                        // Each listener gets its own task and connection; a failure is logged and
                        // does not stop the others, and the connection is closed either way.
                        connection.connect().searchComplete(explorerId);
                    } catch (TException e) {
                        Log.warning(TAG, "Failed to tell " + WhisperLinkUtil.printDeviceCallback(listener), e);
                    } finally {
                        connection.close();
                    }
                }
            });
        }
    }

    /**
     * Values are captured at call time, and the listener list is read now, so a listener added
     * later misses this event.
     */
    private void notifyListeners(final boolean added, final Device device, final Description description) {
        for (final DeviceCallback listener : listeners) {
            notifier.execute(new Runnable() {
                @Override
                public void run() {
                    Connection<RegistrarCb.Iface, RegistrarCb.Client> connection =
                            new Connection<RegistrarCb.Iface, RegistrarCb.Client>(listener, new RegistrarCb.Client.Factory());
                    try {
                        if (added) {
                            connection.connect().serviceAdded(device, description, null);
                        } else {
                            connection.connect().serviceRemoved(device, description, null);
                        }
                    } catch (TException e) {
                        Log.warning(TAG, "Failed to tell " + WhisperLinkUtil.printDeviceCallback(listener), e);
                    } finally {
                        connection.close();
                    }
                }
            });
        }
    }

    private static String callerAppId() {
        // Inside a Thrift call over a WhisperLink transport, the peer's app id is returned. With a
        // null or other transport, the platform's own app id is returned.
        TTransport transport = WPServer.getCurrentTransport();
        if (transport instanceof TWhisperLinkTransport) {
            return ((TWhisperLinkTransport) transport).getPeerAppId();
        }
        return PlatformCoreManager.getPlatform().getAppId();
    }
}
