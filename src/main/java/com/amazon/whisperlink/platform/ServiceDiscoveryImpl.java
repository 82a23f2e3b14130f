/*
 * Manages discovery listeners on top of a remote endpoint-discovery service reached through
 * short-lived Thrift connections. addListener turns the caller's Filter into a string map and
 * stores it per listener, then queues a task on a one-thread executor that adds or removes that
 * filter with the registrar, depending on whether any listener still holds an equal map. The
 * callback server created in onPlatformReady hosts a ServiceDiscoveryCB built around this object,
 * and its registered callback is passed with every filter request; servicesUpdate and
 * refreshComplete deliver results back to listeners. Timed-search listeners move through
 * ListenerState values that gate refresh and suppress updates once a refresh completes.
 * refreshList and listenerStateMap are updated together under the refreshList lock.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.Filter.Channel;
import com.amazon.whisperplay.discovery.Filter.Key;
import com.amazon.whisperplay.discovery.Filter.Proximity;
import com.amazon.whisperplay.discovery.ServiceDiscovery;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.thrift.TException;

public class ServiceDiscoveryImpl implements ServiceDiscovery {

    private static final String TAG = "ServiceDiscoveryImpl";
    /**
     * Thread cap passed to createDefaultServer for the callback server.
     */
    private static final int DEFAULT_MAX_THREADS = 10;
    /**
     * Thread count passed to every singleThreadedExecutor.initialize call.
     */
    private static final int NUMBER_OF_THREADS = 1;
    /**
     * Shutdown waits 2 seconds before forcing and 5 seconds in total.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2 * 1000L;
    private static final long TOTAL_TIMEOUT = 5 * 1000L;
    /**
     * Description of the registrar's "amzn.endpoint" discovery service, used by every
     * getDiscoveryConnection call.
     */
    private static Description ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION = new Description(
            "amzn.endpoint", null, AccessLevel.ALL.getValue(), 0,
            0, (short) 1);
    private final WhisperPlayImpl whisperPlayImpl;
    private final TaskExecutor singleThreadedExecutor = new TaskExecutor(TAG);
    private ServiceDiscoveryCB serviceDiscoveryCB;
    private WPServer callbackHandler;
    /**
     * Listener to converted filter; several listeners may hold equal maps, and reverseLookUp finds
     * all of them.
     */
    private ConcurrentMap<DiscoveryListener, Map<String, String>> listenerToFilterMap = new ConcurrentHashMap<DiscoveryListener, Map<String, String>>();
    /**
     * Listeners waiting for a refreshComplete on their filter; entries leave on refreshComplete,
     * removeListener or shutdown.
     */
    private List<RefreshListener> refreshList = new ArrayList<RefreshListener>();
    /**
     * Refresh state per listener; read without a lock in servicesUpdate, written under the
     * refreshList lock elsewhere except in the refresh task.
     */
    private ConcurrentMap<DiscoveryListener, ListenerState> listenerStateMap = new ConcurrentHashMap<DiscoveryListener, ServiceDiscoveryImpl.ListenerState>();

    ServiceDiscoveryImpl(WhisperPlayImpl whisperPlayImpl) {
        this.whisperPlayImpl = whisperPlayImpl;
        singleThreadedExecutor.initialize(NUMBER_OF_THREADS);
    }

    /**
     * If WhisperPlay is already ready, readiness is reported at once; otherwise the callback
     * server is created and started instead of notifying here.
     */
    synchronized void onPlatformReady() {
        Log.debug(TAG, "onPlatformReady");

        if (whisperPlayImpl.isReady()) {
            Log.debug(TAG, "onPlatformReady: wp was ready");
            whisperPlayImpl.onServiceDiscoveryReady();
        } else {
            Log.debug(TAG, "onPlatformReady: create and start up callback handler");
            createCallbackHandler();
            startCallbackHandler();
        }
    }

    protected void onCBStart() {
        whisperPlayImpl.onServiceDiscoveryReady();
    }

    /**
     * Listeners are removed first, while serviceDiscoveryCB still exists to supply the registered
     * callback for removeServiceFilter; only then are the server and executor stopped.
     */
    synchronized void shutDown() {
        removeAllDiscoveryListeners();
        stopCallbackHandler();
        singleThreadedExecutor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    /**
     * Runs only once: later calls find serviceDiscoveryCB set and keep the existing server.
     */
    private synchronized void createCallbackHandler() {
        if (serviceDiscoveryCB == null) {
            serviceDiscoveryCB = new ServiceDiscoveryCB(this);
            WPProcessor discServerCb[] = new WPProcessor[] { serviceDiscoveryCB };
            callbackHandler = WhisperLinkUtil.createDefaultServer(discServerCb, DEFAULT_MAX_THREADS);
        }
    }

    /**
     * Needs createCallbackHandler first, since callbackHandler is dereferenced unchecked; a start
     * failure is only logged.
     */
    private synchronized void startCallbackHandler() {
        if (!callbackHandler.isServing()) {
            try {
                callbackHandler.start();
            } catch (TException e) {
                Log.error(TAG, "exception when starting registrar callback", e);
            }
        }
    }

    private synchronized void stopCallbackHandler() {
        if (callbackHandler != null) {
            callbackHandler.stop();
        }
    }

    /**
     * Clears local refresh state, then removes each listener's filter with the registrar over one
     * connection. A failure for one filter is logged and the loop goes on. A failed connect skips
     * all remote removals.
     */
    private void removeAllDiscoveryListeners() {
        synchronized (refreshList) {
            listenerStateMap.clear();
            refreshList.clear();
        }

        synchronized (listenerToFilterMap) {
            if (listenerToFilterMap.isEmpty()) {
                // Returning here avoids opening a registrar connection when there is nothing to
                // remove.
                return;
            }

            Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = null;
            try {
                connection = getDiscoveryConnection();
                for (DiscoveryListener listener : listenerToFilterMap.keySet()) {
                    try {
                        connection.getClient().removeServiceFilter(listenerToFilterMap.get(listener),
                                serviceDiscoveryCB.getRegisteredCallback());

                        Log.debug(TAG, String.format(
                                "removeAllDiscoveryListeners: removed listener %s, callback:%s",
                                listener, serviceDiscoveryCB.getRegisteredCallback()));
                    } catch (TException e) {
                        Log.error(TAG, "Exception when removing service filter:", e);
                    }
                }
            } catch (TException e) {
                Log.error(TAG, "Exception when getting registrar connection:", e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
            // Cleared even when remote removals failed, so local state never keeps listeners after
            // shutdown.
            listenerToFilterMap.clear();
        }
    }

    @Override
    public void addListener(final DiscoveryListener listener, Filter filter) {
        // Fails with IllegalStateException before any argument check when WhisperPlay is not
        // ready; a listener already present throws instead of replacing its filter.
        checkWPReady();

        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null.");
        }

        if (listenerToFilterMap.containsKey(listener)) {
            throw new IllegalArgumentException("Listener is already added.");
        }

        final Map<String, String> convertedFilter = getConvertedFilter(filter);
        // Example: a timed-search filter gets REFRESH_STARTED and is queued in refreshList so
        // refreshComplete can finish it; any other filter gets REFRESH_CONTINUOUSLY and is not
        // queued.
        ListenerState state = getListenerState(convertedFilter);
        synchronized (refreshList) {
            listenerStateMap.put(listener, state);
            if (ListenerState.REFRESH_CONTINUOUSLY != state) {
                refreshList.add(new RefreshListener(convertedFilter, listener));
            }
        }

        synchronized (listenerToFilterMap) {
            // The listener is stored before the task is queued, so the task's reverseLookUp finds
            // it and adds the filter rather than removing it.
            listenerToFilterMap.putIfAbsent(listener, convertedFilter);
            Log.debug(TAG, String.format("added listener %s for %s", listener, convertedFilter));
            addOrRemoveServiceFilterAsync(convertedFilter);
        }
    }

    private ListenerState getListenerState(Map<String, String> convertedFilter) {
        FilterMatcher filterMatcher = new FilterMatcher(convertedFilter);
        // FilterMatcher decides from the converted map whether the search is timed.
        return (filterMatcher.isTimedSearch() ? ListenerState.REFRESH_STARTED
                : ListenerState.REFRESH_CONTINUOUSLY);
    }

    @Override
    public void removeListener(DiscoveryListener listener) {
        // Drops the listener from refresh tracking and the filter map, then queues a registrar
        // update. If another listener still holds an equal map, the task re-adds the filter
        // instead of removing it. An unknown listener yields a null filter, and the update returns
        // at once.
        checkWPReady();

        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        synchronized (refreshList) {
            for (Iterator<RefreshListener> iterator = refreshList.iterator(); iterator.hasNext();) {
                if (listener.equals(iterator.next().listener)) {
                    iterator.remove();
                }
            }
            listenerStateMap.remove(listener);
        }

        synchronized (listenerToFilterMap) {
            Map<String, String> existingFilter = listenerToFilterMap.remove(listener);
            Log.debug(TAG, String.format("removed listener %s for %s", listener, existingFilter));
            addOrRemoveServiceFilterAsync(existingFilter);
        }
    }

    @Override
    public void refresh(final DiscoveryListener listener) {
        checkWPReady();

        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        // Only listeners added through addListener have a filter; others are logged and ignored.
        final Map<String, String> convertedFilter = listenerToFilterMap.get(listener);
        if (convertedFilter == null) {
            Log.warning(TAG,
                    String.format("There is no filter set for listener %s", listener));
            return;
        }
        // Only a listener in REFRESH_COMPLETE, or one without a state, goes on to a new refresh.
        if (!canRefreshListener(listener)) {
            return;
        }

        singleThreadedExecutor.initialize(NUMBER_OF_THREADS);
        singleThreadedExecutor.execute(new Runnable() {
            public void run() {
                Log.debug(TAG, String.format("refresh listener %s, with filter %s", listener, convertedFilter));

                Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = null;
                // started before the call: the refresh's snapshot may arrive before its reply
                listenerStateMap.put(listener, ListenerState.REFRESH_STARTED);
                try {
                    connection = getDiscoveryConnection();
                    // Only a true reply queues the listener in refreshList for the matching
                    // refreshComplete.
                    if (connection.getClient().refresh(convertedFilter, serviceDiscoveryCB.getRegisteredCallback())) {
                        synchronized (refreshList) {
                            refreshList.add(new RefreshListener(convertedFilter, listener));
                        }
                    }
                } catch (TException e) {
                    // On a connect or call failure the state returns to REFRESH_COMPLETE, so a
                    // later refresh is not blocked.
                    listenerStateMap.put(listener, ListenerState.REFRESH_COMPLETE);
                    Log.error(TAG, "Exception when adding service filter:", e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /**
     * A null or REFRESH_COMPLETE state returns true; a started refresh or a continuous filter
     * returns false.
     */
    private boolean canRefreshListener(DiscoveryListener listener) {
        ListenerState state = null;
        synchronized (refreshList) {
            state = listenerStateMap.get(listener);
        }
        if (ListenerState.REFRESH_STARTED == state) {
            Log.warning(TAG, String.format("Refresh is ongoing, skipping refresh",
                    listener));
            return false;
        } else if (ListenerState.REFRESH_CONTINUOUSLY == state) {
            Log.debug(TAG, String.format(
                    "This is an ongoing filter, skipping refresh", listener));
            return false;
        }
        return true;
    }

    /**
     * Completes every queued entry whose filter equals the given map, so listeners that share a
     * filter finish together. State changes happen under the lock, while listener callbacks run
     * after it is released.
     */
    protected void refreshComplete(Map<String, String> filter) throws TException {
        List<DiscoveryListener> refreshListeners = new ArrayList<DiscoveryListener>();
        synchronized (refreshList) {
            for (Iterator<RefreshListener> iterator = refreshList.iterator(); iterator.hasNext();) {
                RefreshListener listener = iterator.next();
                if (listener.convertedFilter.equals(filter)) {
                    // Only a started refresh moves to complete; from then on servicesUpdate skips
                    // this listener until it refreshes again.
                    if (ListenerState.REFRESH_STARTED == listenerStateMap.get(listener.listener)) {
                        listenerStateMap.put(listener.listener, ListenerState.REFRESH_COMPLETE);
                    }
                    refreshListeners.add(listener.listener);
                    iterator.remove();
                }
            }
        }

        for (DiscoveryListener listener : refreshListeners) {
            listener.refreshComplete();
        }
    }

    /**
     * Whether to add or remove is decided when the task runs, from the map at that time. Example:
     * adding and then quickly removing the only listener of a filter queues two tasks, and both
     * find no listener and send removeServiceFilter. A null filter is ignored.
     */
    private void addOrRemoveServiceFilterAsync(final Map<String, String> convertedFilter) {
        if (convertedFilter == null) {
            return;
        }
        singleThreadedExecutor.initialize(NUMBER_OF_THREADS);
        singleThreadedExecutor.execute(new Runnable() {
            public void run() {
                Log.debug(TAG, String.format("addOrRemoveServiceFilterAsync: %s", convertedFilter));

                Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = null;
                try {
                    connection = getDiscoveryConnection();

                    if (reverseLookUp(convertedFilter).isEmpty()) {
                        connection.getClient().removeServiceFilter(convertedFilter,
                                serviceDiscoveryCB.getRegisteredCallback());
                        Log.debug(TAG, String.format("removed service filter for %s, callback: %s",
                                convertedFilter, serviceDiscoveryCB.getRegisteredCallback()));
                    } else {
                        connection.getClient().addServiceFilter(convertedFilter,
                                serviceDiscoveryCB.getRegisteredCallback());
                        Log.debug(TAG, String.format("added service filter for %s, callback: %s",
                                convertedFilter, serviceDiscoveryCB.getRegisteredCallback()));
                    }
                } catch (TException e) {
                    Log.error(TAG, "Exception when adding service filter:", e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /*
     * The values saved to the map are converted to String where they are an
     * enum or list, matching what is sent to the registrar.
     */
    private Map<String, String> getConvertedFilter(Filter filter) {
        Map<String, String> convertedFilter = new HashMap<String, String>();
        // Keys are stored by Key.toString() and values as strings; keys not listed below are
        // dropped.
        Map<Key, Object> map = filter.getFilterMap();

        for (Entry<Key, Object> entry : map.entrySet()) {
            // channels are stored by their internal names
            switch (entry.getKey()) {
                case SERVICE_ID:
                    convertedFilter.put(Key.SERVICE_ID.toString(), (String) entry.getValue());
                    break;
                case PROXIMITY:
                    convertedFilter.put(Key.PROXIMITY.toString(),
                            ((Proximity) entry.getValue()).toString());
                    break;
                case RADIUS_VALUE:
                    convertedFilter.put(Key.RADIUS_VALUE.toString(), (String) entry.getValue());
                    break;
                case CHANNELS:
                    // Example: channels LOCAL_NETWORK and CLOUD become "inet,cloud".
                    convertedFilter.put(Key.CHANNELS.toString(),
                            getInternalChannelNames((List<Channel>) entry.getValue()));
                    break;
                case SAME_ACCOUNT:
                    // Falls through to the empty default case, which only breaks.
                    convertedFilter.put(Key.SAME_ACCOUNT.toString(), ((Boolean) entry.getValue()).toString());
                default:
                    break;
            }
        }

        Log.debug(TAG, String.format("getConvertedFilter returning: %s", convertedFilter));
        return convertedFilter;
    }

    /**
     * Matches by map equality, so separately built but equal filters count as the same filter.
     */
    private List<DiscoveryListener> reverseLookUp(Map<String, String> convertedFilter) {
        List<DiscoveryListener> listenerList = new ArrayList<DiscoveryListener>();
        for (java.util.Map.Entry<DiscoveryListener, Map<String, String>> e : listenerToFilterMap
                .entrySet()) {
            if (e.getValue().equals(convertedFilter)) {
                listenerList.add(e.getKey());
            }
        }
        Log.debug(TAG, String.format("reverseLookUp returning: %s", listenerList));
        return listenerList;
    }

    private void checkWPReady() {
        if (!whisperPlayImpl.isReady()) {
            throw new IllegalStateException("WP not ready");
        }
    }

    /**
     * Passes the services matching the given filter to every listener of that
     * filter, skipping listeners whose refresh is complete.
     */
    protected void servicesUpdate(Map<String, String> filter,
            List<ServiceEndpointData> serviceEndpointList) throws TException {

        // An empty list, meaning no listener holds an equal map, is logged and the update is
        // dropped.
        List<DiscoveryListener> listeners = reverseLookUp(filter);

        if (listeners == null || listeners.isEmpty()) {
            Log.warning(TAG,
                    String.format(
                            "servicesUpdated do not find the discovery listener for the corresponding filter: %s",
                            filter));
            return;
        }

        for (DiscoveryListener listener : listeners) {
            // Listeners that are neither complete nor tracked, including continuous ones, receive
            // every update.
            if (ListenerState.REFRESH_COMPLETE == listenerStateMap.get(listener)) {
                Log.debug(TAG, String.format(
                        "Skipped servicesUpdate for refresh complete listener: %s", listener));
                continue;
            }
            // A new snapshot list is built for each listener, so listeners do not share the list
            // they receive.
            List<ServiceEndpoint> snapshots = getServiceEndpointsSnapshot(serviceEndpointList);
            updateListener(listener, snapshots);
        }
    }

    private void updateListener(DiscoveryListener listener, List<ServiceEndpoint> services) {
        listener.servicesAvailable(services);
    }

    private List<ServiceEndpoint> getServiceEndpointsSnapshot(
            List<ServiceEndpointData> newServiceEndpointDataList) {
        List<ServiceEndpoint> services = new ArrayList<ServiceEndpoint>();

        for (ServiceEndpointData serviceEndpointData : newServiceEndpointDataList) {
            // Each endpoint is rebuilt from the device and service description, with the channel
            // ids attached as extended info under "DISCOVERED_CHANNEL_IDS".
            ServiceEndpointImpl.Builder builder = new ServiceEndpointImpl.Builder();
            builder.fromDevice(serviceEndpointData.getDevice());
            builder.fromDescription(serviceEndpointData.getServiceDescription());
            builder.extendedInfo("DISCOVERED_CHANNEL_IDS",
                    serviceEndpointData.getChannelIds());
            services.add(builder.build());
        }
        return services;
    }

    /**
     * A null list gives an empty string; channels without an internal name are logged and skipped.
     * Example: CLOUD and DIAL give "cloud,dial", and a list of only unnamed channels gives "".
     */
    private String getInternalChannelNames(List<Channel> channels) {
        if (channels == null) {
            return "";
        }

        StringBuffer channelNames = new StringBuffer();
        for (Channel channel : channels) {
            String channelName = getChannelName(channel);
            if (StringUtil.isEmpty(channelName)) {
                Log.error(TAG, "Invalid filter channel name:" + channel);
            } else {
                if (channelNames.length() > 0) {
                    channelNames.append(",");
                }
                channelNames.append(channelName);
            }
        }

        return channelNames.toString();
    }

    private String getChannelName(Channel channel) {
        switch (channel) {
            case LOCAL_NETWORK:
                return "inet";
            case CLOUD:
                return "cloud";
            case WIFI_DIRECT:
                return "wfd";
            case DIAL:
                return "dial";
            case BLUETOOTH:
                return "bt";
            default:
                // Any channel not listed has no internal name, and the caller skips it.
                return null;
        }
    }

    /**
     * Opens a new connection on each call; connect failures surface as TException, and callers
     * close the connection in finally.
     */
    Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> getDiscoveryConnection()
            throws TException {
        Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> connection = new Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client>(
                ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION,
                new EndpointDiscovery.Client.Factory());
        connection.connect();
        return connection;
    }

    /**
     * Pairs a pending timed refresh's filter with its listener so refreshComplete can match by
     * filter.
     */
    private static class RefreshListener {
        Map<String, String> convertedFilter;
        DiscoveryListener listener;

        public RefreshListener(Map<String, String> convertedFilter, DiscoveryListener listener) {
            this.convertedFilter = convertedFilter;
            this.listener = listener;
        }
    }

    /**
     * STARTED waits for refreshComplete, COMPLETE blocks further updates until the next refresh,
     * and CONTINUOUSLY marks filters that are not timed and cannot be refreshed.
     */
    enum ListenerState {
        REFRESH_STARTED,
        REFRESH_COMPLETE,
        REFRESH_CONTINUOUSLY
    }
}
