/*
 * Shared state is filterCallbacks, guarded by its own lock, plus a timer and a one-thread
 * executor. onServerStart creates the timer and executor, and addServiceFilter or refresh on a
 * timed filter uses the timer, so onServerStart must run first. Each add sends the current matches
 * at once through the executor. The registrar's callbacks reach serviceChanged, which queues a
 * fresh full list for every callback whose filter matches the service. Each send opens its own
 * connection to the callback device, and failures are only logged.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.EndpointDiscoveryCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * The platform's endpoint discovery ("amzn.endpoint"). Keeps the callbacks of each filter and
 * sends them the registrar's services matching it: when the filter is added or refreshed and whenever a
 * matching service comes or goes. A timed search starts the explorers' search and ends in
 * refreshComplete after a while.
 */
public class EndpointDiscoveryService extends DefaultSystemService implements EndpointDiscovery.Iface {
    private static final String TAG = "EndpointDiscoveryService";
    /**
     * Milliseconds from starting the explorers' search to sending refreshComplete.
     */
    private static final long TIMED_SEARCH_MILLIS = 3000L;
    private static final Description SERVICE_DESCRIPTION = new Description("amzn.endpoint", null,
            AccessLevel.LOCAL.getValue(), 0, 0, (short) 1);

    /**
     * Keyed by the filter map's contents, so equal filters share one callback set. A filter map
     * changed after being added can no longer be found. Because the callbacks sit in a HashSet,
     * adding the same callback twice keeps one entry.
     */
    private final Map<Map<String, String>, Set<DeviceCallback>> filterCallbacks = new HashMap<Map<String, String>, Set<DeviceCallback>>();
    /**
     * Runs with one thread, so the sends to a callback arrive in the order they were queued. An
     * update queued before a completion is therefore delivered first.
     */
    private final TaskExecutor pushExecutor = new TaskExecutor(TAG);
    private RegistrarListener registrarListener;
    private WPServer registrarListenerServer;
    private Timer searchTimer;

    @Override
    public Description getSystemServiceDescription() {
        return SERVICE_DESCRIPTION;
    }

    @Override
    public TProcessor createProcessor() {
        return new EndpointDiscovery.Processor<EndpointDiscoveryService>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public synchronized void onServerStart() {
        pushExecutor.initialize(1);
        // A daemon timer, so a pending completion does not keep the process alive.
        searchTimer = new Timer(TAG, true);
        registrarListener = new RegistrarListener();
        // The listener is served on its own server so that the registrar can call it back with
        // service changes.
        registrarListenerServer = WhisperLinkUtil.createDefaultServer(new WPProcessor[] { registrarListener });
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            registrarListenerServer.start();
            conn = WhisperLinkUtil.getRegistrarConnection();
            conn.getClient().addRegistrarListener(registrarListener.getRegisteredCallback());
        } catch (TException e) {
            // Only logged: the service keeps running and new filters still get their first list,
            // but no change notices will come.
            Log.error(TAG, "Could not listen to the registrar", e);
        } finally {
            // conn stays null when starting the server or opening the registrar connection throws.
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * The registrar stops with this service, so its listener is not removed from it.
     */
    @Override
    public synchronized void onServerStop() {
        // The listener server stops first, so no more service changes queue sends. Cancelling the
        // timer then drops any pending completions, and the executor is shut down before the
        // filters are cleared.
        registrarListenerServer.stop();
        searchTimer.cancel();
        pushExecutor.shutDown(1000L, 2000L);
        synchronized (filterCallbacks) {
            filterCallbacks.clear();
        }
    }

    @Override
    public void addServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException {
        synchronized (filterCallbacks) {
            Set<DeviceCallback> callbacks = filterCallbacks.get(filter);
            if (callbacks == null) {
                callbacks = new HashSet<DeviceCallback>();
                filterCallbacks.put(filter, callbacks);
            }
            callbacks.add(callback);
        }
        Log.debug(TAG, "added filter " + filter + " for " + callback);
        // Always sends the current matches at once, timed search or not.
        send(filter, callback, false);
        if (new FilterMatcher(filter).isTimedSearch()) {
            endSearchLater(filter, callback);
        }
    }

    @Override
    public void removeServiceFilter(Map<String, String> filter, DeviceCallback callback) throws TException {
        synchronized (filterCallbacks) {
            Set<DeviceCallback> callbacks = filterCallbacks.get(filter);
            // The filter's entry is dropped only when this callback was in it and the set is left
            // empty, so unknown callbacks are ignored. Sends already queued or scheduled for the
            // callback still go out.
            if (callbacks != null && callbacks.remove(callback) && callbacks.isEmpty()) {
                filterCallbacks.remove(filter);
            }
        }
        Log.debug(TAG, "removed filter " + filter + " for " + callback);
    }

    @Override
    public boolean refresh(Map<String, String> filter, DeviceCallback callback) throws TException {
        // Only timed-search filters can be refreshed; other filters return false and get nothing.
        if (!new FilterMatcher(filter).isTimedSearch()) {
            return false;
        }
        send(filter, callback, false);
        endSearchLater(filter, callback);
        return true;
    }

    /**
     * Synchronized on this, like onServerStart and onServerStop, so searchTimer is not replaced
     * while a task is being scheduled. Each call schedules its own task: two refreshes within 3000
     * ms give the callback two refreshComplete calls.
     */
    private synchronized void endSearchLater(final Map<String, String> filter, final DeviceCallback callback) {
        for (Explorer explorer : PlatformCoreManager.getPlatform().getExplorers()) {
            explorer.search(true);
        }
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                send(filter, callback, true);
            }
        }, TIMED_SEARCH_MILLIS);
    }

    /**
     * Sends the callback the endpoints matching the filter, or the end of its search, in order.
     */
    private void send(final Map<String, String> filter, final DeviceCallback callback, final boolean complete) {
        pushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Connection<EndpointDiscoveryCallback.Iface, EndpointDiscoveryCallback.Client> conn = new Connection<EndpointDiscoveryCallback.Iface, EndpointDiscoveryCallback.Client>(
                        callback, new EndpointDiscoveryCallback.Client.Factory());
                try {
                    // A completion only reports the end of the search and does not query the
                    // registrar.
                    if (complete) {
                        conn.connect().refreshComplete(filter);
                    } else {
                        // The filter is matched against the callback's own device as the
                        // requester, so the same filter can give different callbacks different
                        // lists.
                        List<ServiceEndpointData> endpoints = findEndpoints(new FilterMatcher(filter), callback.getDevice());
                        conn.connect().servicesUpdate(filter, endpoints);
                    }
                } catch (TException e) {
                    // A failed delivery is neither retried nor removed from the filters, so later
                    // changes will try that callback again.
                    Log.error(TAG, "Could not reach the callback " + callback, e);
                } finally {
                    conn.close();
                }
            }
        });
    }

    private List<ServiceEndpointData> findEndpoints(FilterMatcher matcher, Device requester) throws TException {
        List<ServiceEndpointData> endpoints = new ArrayList<ServiceEndpointData>();
        Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
        try {
            // Walks every service of every device the registrar knows. match returns null when the
            // service does not match; a non-null list, even an empty one, counts as a match and
            // becomes its channel ids.
            for (DeviceServices deviceServices : conn.getClient().getAllServices()) {
                for (Description service : deviceServices.getServices()) {
                    List<String> channels = matcher.match(requester, deviceServices.getDevice(), service);
                    if (channels != null) {
                        ServiceEndpointData endpoint = new ServiceEndpointData();
                        endpoint.device = deviceServices.getDevice();
                        endpoint.serviceDescription = service;
                        endpoint.channelIds = channels;
                        endpoints.add(endpoint);
                    }
                }
            }
        } finally {
            // Closed in finally, and a TException from the registrar propagates to send's catch,
            // which logs it.
            conn.close();
        }
        return endpoints;
    }

    /**
     * Sends each filter that the changed service matches again to its callbacks.
     */
    private void serviceChanged(Device device, Description service) {
        // Holding the lock here only queues tasks; the network calls run later on the push thread.
        // On a removal the callback receives the whole new list, which no longer contains the
        // service.
        synchronized (filterCallbacks) {
            for (Map.Entry<Map<String, String>, Set<DeviceCallback>> entry : filterCallbacks.entrySet()) {
                FilterMatcher matcher = new FilterMatcher(entry.getKey());
                for (DeviceCallback callback : entry.getValue()) {
                    if (matcher.match(callback.getDevice(), device, service) != null) {
                        send(entry.getKey(), callback, false);
                    }
                }
            }
        }
    }

    /**
     * Its two search callbacks are empty: only service additions and removals lead to sends.
     */
    private class RegistrarListener extends DefaultCallback implements RegistrarCb.Iface {

        @Override
        public void serviceAdded(Device device, Description description, String address) throws TException {
            serviceChanged(device, description);
        }

        @Override
        public void serviceRemoved(Device device, Description description, String address) throws TException {
            serviceChanged(device, description);
        }

        @Override
        public void searchComplete(String id) throws TException {
        }

        @Override
        public void discoveryComplete(String id) throws TException {
        }

        @Override
        public TProcessor createProcessor() {
            return new RegistrarCb.Processor(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }
    }
}
