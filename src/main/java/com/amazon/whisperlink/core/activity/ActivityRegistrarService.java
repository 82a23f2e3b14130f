/*
 * Brokers activity registration, search and change subscriptions between local clients and the
 * ActivityProvider service on devices the registrar knows. Register, deregister and access-level
 * calls go to the ActivityStore singleton or to a remote provider. Search and subscribe calls fan
 * out to each authorized device as tasks on one shared executor. Each client callback's provider
 * subscriptions live in a SubscriptionCallbackHolder keyed by the callback's service sid, with
 * deadlines kept in expirationTracker, and renew and cancel act on that holder. Once onServerStart
 * has run, registrar notifications subscribe live callbacks to newly added providers and drop
 * subscriptions to removed ones, while time and network listeners keep tracking and callback
 * devices current.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.ActivityRegistrarSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Serves ActivityRegistrar calls over Thrift, and receives time and network events only between
 * onServerStart and onServerStop.
 */
public class ActivityRegistrarService extends DefaultSystemService implements ActivityRegistrar.Iface, TimeChangeEventListener,
        NetworkStateListener {

    private static final String TAG = "ActivityRegistrarService";
    /**
     * Passed as the wait argument to expirationTracker.isExpired in both places that skip expired
     * callbacks, onNetworkConnected and serviceAdded.
     */
    private static final long WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION = 0;

    /**
     * Thread count for subscriptionTaskExecutor; search tasks, per-device subscribe tasks and
     * registrar-notification work all share this one pool.
     */
    private static final int NUM_THREADS_IN_SUBSCRIPTION_TASK_EXECUTOR = 5;

    /**
     * Keyed by the sid of the client's callback service, one holder per callback; entries are
     * added only in subscribeToChanges and removed only in cancelSubscriptions. A concurrent map
     * lets executor tasks iterate it while RPC threads put and remove.
     */
    private final ConcurrentHashMap<String, SubscriptionCallbackHolder> subscriptionsForCallbacks;
    /**
     * Uses the same sid keys as subscriptionsForCallbacks and records when each callback's
     * subscriptions were tracked and for how long.
     */
    private final SubsExpirationTracker expirationTracker;

    /**
     * Null before the first start and after each stop; it is only read and written inside the two
     * synchronized start and stop methods.
     */
    private WPServer defaultCallbackHandler;
    private final TaskExecutor subscriptionTaskExecutor;
    /**
     * Created once and reused across restarts, so stop removes the same registered callback object
     * that start added to the registrar.
     */
    private RegistrarCallbackService registrarCb;

    /**
     * Creates the ActivityRegistrarService.
     */
    public ActivityRegistrarService() {
        subscriptionsForCallbacks = new ConcurrentHashMap<String, SubscriptionCallbackHolder>();
        expirationTracker = new SubsExpirationTracker();
        subscriptionTaskExecutor = new TaskExecutor(TAG);
        // The pool is initialized in the constructor, so it is ready before any RPC or registrar
        // notification can submit work.
        subscriptionTaskExecutor.initialize(NUM_THREADS_IN_SUBSCRIPTION_TASK_EXECUTOR);
    }

    @Override
    public void onServerStart() {
        // The callback server is brought up before this service registers for platform time and
        // network events.
        startRegistrarCallback();
        PlatformManager.getPlatform().registerListener(this);
    }

    @Override
    public void onServerStop() {
        stopRegistrarCallback();
        PlatformManager.getPlatform().deregisterListener(this);
    }

    /**
     * Returns early while a server is already serving; otherwise it builds a new server for
     * registrarCb, starts it, then asks the registrar to send service added and removed events to
     * it. Failures at either step are only logged, so the service keeps running without registrar
     * notifications.
     */
    private synchronized void startRegistrarCallback() {
        if (defaultCallbackHandler != null && defaultCallbackHandler.isServing()) {
            // already started. Ignore.
            return;
        }

        if (registrarCb == null) {
            registrarCb = new RegistrarCallbackService();
        }
        // A fresh server is built on each start because stop discards the old one.
        defaultCallbackHandler = WhisperLinkUtil.createDefaultServer(new WPProcessor[] { registrarCb });

        // Start.
        try {
            // If starting throws, the error is logged and the registrar listener is still added.
            defaultCallbackHandler.start();

        } catch (TException e) {
            Log.error(TAG, "Exception when starting the registrar call back service", e);
        }

        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            // A registrar connection is opened for this single call and closed in finally whether
            // or not the call succeeds.
            conn = WhisperLinkUtil.getRegistrarConnection();
            conn.getClient().addRegistrarListener(registrarCb.getRegisteredCallback());

        } catch (TException te) {
            Log.error(TAG, "Could not register callback to registrar");
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Does nothing if the callback server was never started. The listener is removed from the
     * registrar before the server stops, so no further events are sent to it.
     */
    private synchronized void stopRegistrarCallback() {

        if (defaultCallbackHandler == null) {
            return;
        }

        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            conn = WhisperLinkUtil.getRegistrarConnection();
            conn.getClient().removeRegistrarListener(registrarCb.getRegisteredCallback());

        } catch (TException te) {
            Log.error(TAG, "Could not register callback to registrar");
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        // Clearing the field makes the next startRegistrarCallback build a new server.
        defaultCallbackHandler.stop();
        defaultCallbackHandler = null;
    }

    /**
     * @see ActivityRegistrar.Iface#registerActivity(com.amazon.whisperlink.service.Device,
     *      WPActivity)
     */
    @Override
    public void registerActivity(Device sourceDevice, WPActivity activity) throws TException {
        Log.info(TAG, "Registering activitiy :" + activity + ": source device :"
                + WhisperLinkUtil.printDeviceUuid(sourceDevice));
        // Only logs here; the store keeps the activity against its source device.
        ActivityStore.getSingletonInstance().registerActivity(sourceDevice, activity);
    }

    /**
     * @see ActivityRegistrar.Iface#deregisterActivity(com.amazon.whisperlink.service.Device,
     *      BasicActivityKey)
     */
    @Override
    public void deregisterActivity(Device sourceDevice, BasicActivityKey activityKey) throws TException {
        Log.info(TAG, "DeRegistering activitiy :" + activityKey + ": source device :"
                + WhisperLinkUtil.printDeviceUuid(sourceDevice));
        ActivityStore.getSingletonInstance().deregisterActivity(sourceDevice, activityKey);
    }

    /**
     * @see ActivityRegistrar.Iface#searchActivities(DeviceCallback)
     */
    @Override
    public List<Device> searchActivities(final DeviceCallback deviceCallback) throws TException {
        final List<Device> knownActivityProviders = getAvailableDevices();
        // The empty-device check runs first, so a null callback with no known devices also gets an
        // empty list.
        if (knownActivityProviders.size() == 0) {
            Log.error(TAG, "Returning null since known devices are null");
            return new ArrayList<Device>();
        }
        if (deviceCallback == null) {
            Log.error(TAG, "Cannot search activities using a null callback");
            return new ArrayList<Device>();
        }

        // A callback that points at this device is given the current local device, so providers
        // reply to up-to-date addresses.
        if (WhisperLinkUtil.isLocalDevice(deviceCallback.getDevice())) {
            deviceCallback.setDevice(WhisperLinkUtil.getLocalDevice(false));
            Log.debug(TAG, "Refreshed local device using :" + WhisperLinkUtil.printDeviceCallback(deviceCallback));
        }
        // make an asynchronous call to each of the known devices
        for (final Device device : knownActivityProviders) {
            // Remote devices below the required authorization level are skipped; the local device
            // is always queried.
            if (!ActivityUtil.isDeviceAuthorized(device) && !WhisperLinkUtil.isLocalDevice(device)) {
                Log.debug(TAG, "Current Auth level :" + WhisperLinkUtil.getHintedAuthLevel(device)
                        + ": is lesser than min required level :1000: to search for activities in :"
                        + device.getUuid());
                continue;
            }

            // Each device is queried on its own pooled task, and this method does not wait for any
            // of them.
            subscriptionTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.debug(TAG, "Searching for activities on :" + WhisperLinkUtil.printDeviceUuid(device));

                    Log.perf(TAG, "SearchForActivities", device.getUuid(), Log.LogHandler.PerfIndicator.START);
                    Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = null;
                    try {
                        // Opens a connection to the provider service on that device; it is closed
                        // in finally after success or failure.
                        conn = new Connection(device, ActivityProviderService.getActivityProviderServiceDescription(),
                                new ActivityProvider.Client.Factory());
                        ActivityProvider.Iface iface = conn.connect();
                        // The provider pushes its current activities to deviceCallback instead of
                        // returning them here.
                        iface.getCurrentActivities(deviceCallback);
                    } catch (WPTException wpte) {
                        Log.error(TAG, "Connection to Activity Provider failed when searching Activities. Reason :"
                                + wpte.getType() + ". Device :" + WhisperLinkUtil.printDeviceUuid(device));
                    } catch (TException te) {
                        Log.error(TAG, "Failed to get current activities for device :" + device.uuid, te);
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                }
            });
        }

        return knownActivityProviders;
    }

    /**
     * @see ActivityRegistrar.Iface#subscribeToChanges(DeviceCallback)
     */
    @Override
    public ActivityRegistrarSubscription subscribeToChanges(DeviceCallback callback) throws TException {
        List<Device> knownDevices = getAvailableDevices();
        Log.info(TAG, "#Devices available for subscription :" + knownDevices.size());
        if (knownDevices.size() == 0) {
            return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_DEVICES_AVAILABLE, 0);
        }
        // Synchronized because several executor tasks add to this list at the same time.
        final List<ActivityProviderSubscription> subscriptions = Collections
                .synchronizedList(new ArrayList<ActivityProviderSubscription>());
        long timeTaken;
        try {
            // Blocks until every per-device task has finished. An interrupt returns a failure code
            // and leaves nothing stored or tracked.
            timeTaken = subscribeInParallel(knownDevices, callback, subscriptions);
        } catch (InterruptedException e) {
            return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
        }
        // Every device being unauthorized or failing to subscribe ends here, with nothing tracked.
        if (subscriptions.size() == 0) {
            return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
        } else {
            // The registrar's expiration is the minimum expiration across the
            // Activity Provider subscriptions, reduced by the time it took to
            // subscribe to all of them.
            Log.debug(TAG, "Adding the callback " + WhisperLinkUtil.printDeviceCallback(callback)
                    + " to the list of subscribers");
            // Locks the same monitor that the synchronized list and subscribeAndTrack use, so the
            // minimum is taken over a stable list.
            synchronized (subscriptions) {
                long minExpirationTimeFromPublisherInMillis = getMinExpirationTime(subscriptions);
                // Example: provider expirations of 60000 and 45000 ms and a fan-out that took 2000
                // ms give 43000 ms. If subscribing took longer than the shortest expiration, the
                // zero or negative result is tracked and returned as is.
                long minExpirationTimeRegistrarInMillis = minExpirationTimeFromPublisherInMillis - timeTaken;

                // A repeat call with the same callback sid overwrites the earlier tracking entry
                // and holder without cancelling the earlier holder's provider subscriptions.
                expirationTracker.startTracking(callback.getCallbackService().getSid(), System.currentTimeMillis(),
                        minExpirationTimeRegistrarInMillis);
                subscriptionsForCallbacks.put(callback.getCallbackService().getSid(),
                        new SubscriptionCallbackHolder(subscriptions, callback));
                return new ActivityRegistrarSubscription(SubscriptionCode.SUCCESS,
                        minExpirationTimeRegistrarInMillis);
            }

        }
    }

    /**
     * @see ActivityRegistrar.Iface#renewSubscriptions(DeviceCallback)
     */
    @Override
    public ActivityRegistrarSubscription renewSubscriptions(DeviceCallback deviceCallback) throws TException {
        // Looked up by callback sid; renewing before any successful subscribeToChanges gets
        // FAILURE_NO_CURRENT_SUBSCRIPTIONS.
        SubscriptionCallbackHolder subscriptionCallbackHolder = subscriptionsForCallbacks
                .get(deviceCallback.getCallbackService().getSid());
        if (subscriptionCallbackHolder == null) {
            return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS, 0);
        }
        RenewSubscriptionResult result = subscriptionCallbackHolder.renewSubscriptions();
        if (result.isRenewed()) {
            long minExpirationTimeInMillis = result.getMinExpirationTimeInMillis();
            Log.info(TAG, "#Subscriptions renewed. Min expiration time :" + minExpirationTimeInMillis);
            // Tracking restarts from now with the renewed minimum. Unlike subscribeToChanges, no
            // fan-out time is subtracted, because renewal runs one device at a time inside the
            // holder.
            expirationTracker.startTracking(deviceCallback.getCallbackService().getSid(), System.currentTimeMillis(),
                    minExpirationTimeInMillis);
            return new ActivityRegistrarSubscription(SubscriptionCode.SUCCESS, minExpirationTimeInMillis);
        } else {
            return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
        }
    }

    /**
     * @see ActivityRegistrar.Iface#cancelSubscriptions(DeviceCallback)
     */
    @Override
    public void cancelSubscriptions(DeviceCallback deviceCallback) throws TException {
        // An unknown sid skips the remote cancels, but stopTracking and remove still run.
        SubscriptionCallbackHolder subscriptionCallbackHolder = subscriptionsForCallbacks.get(deviceCallback
                .getCallbackService().getSid());
        if (subscriptionCallbackHolder != null) {
            subscriptionCallbackHolder.cancelSubscriptions();
        }
        expirationTracker.stopTracking(deviceCallback.getCallbackService().getSid());
        subscriptionsForCallbacks.remove(deviceCallback.getCallbackService().getSid());
    }

    @Override
    public AccessLevelChangeCode changeActivityAccessLevel(Device originDevice, Device targetDevice,
            BasicActivityKey activityKey, ActivityAccessLevel accessLevel) throws TException {
        // If originDevice not provided, we are dealing with locally-registered Activity.
        if (originDevice == null) {
            return ActivityStore.getSingletonInstance().modifyAccessLevel(WhisperLinkUtil.getLocalDevice(true),
                    targetDevice, activityKey, accessLevel);
        }

        // For remotely-registered Activity, we speak to remote ActivityProviderService.
        Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = null;
        try {
            conn = new Connection(originDevice, ActivityProviderService.getActivityProviderServiceDescription(),
                    new ActivityProvider.Client.Factory());
            // Asks the origin device's provider to change the level and passes the local device as
            // requester. Only WPTException is caught, so other TExceptions reach the caller.
            return conn.connect().changeActivityAccessLevel(WhisperLinkUtil.getLocalDevice(true), activityKey,
                    accessLevel);
        } catch (WPTException wpte) {
            Log.error(TAG, "Connection to Activity Provider failed when changing Activity Access Level. Reason :"
                    + wpte.getType() + ". Origin :" + WhisperLinkUtil.getLocalDevice(true) + ". Activity key :"
                    + activityKey);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        // Reached only after a WPTException, in which case the caller gets null rather than a
        // change code.
        return null;
    }

    /**
     * @see ActivityRegistrar.Iface#activityDevicesModified(com.amazon.whisperlink.service.Device,
     *      BasicActivityKey, List)
     */
    @Override
    public void activityDevicesModified(Device device, BasicActivityKey activityKey, List<Device> devices)
            throws TException {
        // Delegates directly to the store.
        ActivityStore.getSingletonInstance().activityDevicesModified(device, activityKey, devices);
    }

    /**
     *
     * @return a list of devices to be searched
     */
    private List<Device> getAvailableDevices() {
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            conn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface client = conn.connect();
            SimpleFilter.ServiceIdFilter filter = new SimpleFilter.ServiceIdFilter(
                    ActivityProviderService.getActivityProviderServiceDescription().getSid());
            return client.getKnownDevices(filter);
        } catch (TException e) {
            Log.error(TAG, "Exception when getting known devices from registrar", e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return new ArrayList<Device>();
    }

    /**
     * Counts the latch down in finally, so it reaches zero even when a subscription returns null
     * or throws. Without this, subscribeInParallel would wait forever.
     */
    private void subscribeAndTrack(final Device device, final DeviceCallback deviceCallback,
            final List<ActivityProviderSubscription> subscriptions, final CountDownLatch latch) {
        subscriptionTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityProviderSubscription subscription = subscribeToDevice(device, deviceCallback, false);
                    if (subscription == null) {
                        Log.error(TAG, "Subscription failed to device :" + WhisperLinkUtil.printDeviceUuid(device));
                        return;
                    }
                    synchronized (subscriptions) {
                        // Replaces any entry with the same publisher uuid and subscription id, so
                        // each pair appears in the list only once.
                        ActivityProviderSubscription oldSubscription = getExistingSubscription(subscriptions, subscription);
                        if (oldSubscription != null) {
                            subscriptions.remove(oldSubscription);
                        }
                        subscriptions.add(subscription);
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * A match needs both the publisher uuid and the subscription id to be equal, and the method
     * returns null when none matches. Callers hold the list's lock while it iterates.
     */
    static ActivityProviderSubscription getExistingSubscription(
            final List<ActivityProviderSubscription> subscriptions, ActivityProviderSubscription newSubscription) {
        for (ActivityProviderSubscription old : subscriptions) {
            if (old.getPublisher().getUuid().equals(newSubscription.getPublisher().getUuid())
                    && old.getSubscriptionId().equals(newSubscription.getSubscriptionId())) {
                return old;
            }
        }
        return null;
    }

    /**
     * Example: expirations of 30000, 15000 and 60000 ms give 15000. An empty list would give
     * Long.MAX_VALUE, but the only caller first checks that the list is not empty. Zero and
     * negative values count here, unlike in renewSubscriptions.
     */
    private long getMinExpirationTime(List<ActivityProviderSubscription> subscriptions) {
        long minExpirationTimeFromPublisherInMillis = Long.MAX_VALUE;
        for (ActivityProviderSubscription subscription : subscriptions) {
            if (subscription.getExpirationTimeInMillis() < minExpirationTimeFromPublisherInMillis) {
                minExpirationTimeFromPublisherInMillis = subscription.getExpirationTimeInMillis();
            }
        }
        return minExpirationTimeFromPublisherInMillis;
    }

    /**
     * Returns null for an unauthorized remote device or any failure, so one bad device never
     * breaks a fan-out. With fetchCurrent set, the provider first pushes its current activities to
     * the callback. serviceAdded uses this path, while subscribeToChanges passes false.
     */
    static ActivityProviderSubscription subscribeToDevice(Device device, DeviceCallback callback, boolean fetchCurrent) {
        ActivityProviderSubscription subscription = null;
        if (!ActivityUtil.isDeviceAuthorized(device) && !WhisperLinkUtil.isLocalDevice(device)) {
            Log.debug(TAG, "Current Auth level :" + WhisperLinkUtil.getHintedAuthLevel(device)
                    + ": is lesser than min required level :1000: to subscribe to :" + device.getUuid());
            return subscription;
        }

        // Performance markers are written only for remote devices, and the END marker in finally
        // mirrors this check.
        if (!WhisperLinkUtil.isLocalDevice(device)) {
            Log.perf(TAG, "SubscribeToActivityChanges", device.getUuid(), Log.LogHandler.PerfIndicator.START);
        }

        Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = null;
        try {
            conn = new Connection(device, ActivityProviderService.getActivityProviderServiceDescription(),
                    new ActivityProvider.Client.Factory());
            Log.debug(TAG, "Subscribing to  :" + device.getUuid());
            ActivityProvider.Iface client = conn.connect();
            if (fetchCurrent) {
                client.getCurrentActivities(callback);
            }
            subscription = client.subscribeToChanges(callback);
        } catch (WPTException te) {
            Log.error(TAG, "Failed to connect to activity provider on device :" + device.uuid
                    + " for subscription, reason=" + te.getType());
        } catch (Exception e) {
            Log.error(TAG, "Failed to connect to activity provider (for subscription) for device :"
                    + device.uuid, e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (!WhisperLinkUtil.isLocalDevice(device)) {
                Log.perf(TAG, "SubscribeToActivityChanges", device.getUuid(), Log.LogHandler.PerfIndicator.END);
            }
        }
        return subscription;
    }

    /**
     * The latch is sized to the device count, and each device task counts it down once. The result
     * is the wall-clock time including the wait, for example start 1000 and end 3500 give 2500 ms.
     */
    private long subscribeInParallel(List<Device> knownDevices, DeviceCallback callback,
            List<ActivityProviderSubscription> subscriptions) throws InterruptedException {
        long startTimeInMillis = System.currentTimeMillis();
        final CountDownLatch latch = new CountDownLatch(knownDevices.size());
        for (final Device device : knownDevices) {
            subscribeAndTrack(device, callback, subscriptions, latch);
        }
        latch.await();
        long endTimeInMillis = System.currentTimeMillis();
        long timeTaken = endTimeInMillis - startTimeInMillis;

        return timeTaken;
    }

    @Override
    public Description getSystemServiceDescription() {
        // Returns the description this system service is registered under.
        return ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // Wraps this object as the Thrift processor for incoming ActivityRegistrar calls.
        return new ActivityRegistrar.Processor(this);
    }

    /**
     * @see com.amazon.whisperlink.platform.listener.TimeChangeEventListener#handleSystemTimeChange()
     */
    @Override
    public void handleSystemTimeChange() {
        // Forwards clock changes to the tracker, whose start times come from
        // System.currentTimeMillis.
        expirationTracker.handleSystemTimeChange();

    }

    /**
     * @see com.amazon.whisperlink.platform.listener.NetworkStateListener#onNetworkConnected(String)
     */
    @Override
    public void onNetworkConnected(String networkId) {
        // Update the local callback device
        Log.debug(TAG, "onNetworkConnected:" + networkId);
        // The local device is fetched once and applied to every callback that is not expired.
        Device localDevice = WhisperLinkUtil.getLocalDevice(true);
        for (Map.Entry<String, SubscriptionCallbackHolder> entry : subscriptionsForCallbacks.entrySet()) {
            // Expired entries are skipped but stay in the map; only cancelSubscriptions removes
            // them.
            if (expirationTracker.isExpired(entry.getKey(), System.currentTimeMillis(),
                    WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                // skip
                Log.debug(TAG, "Skip checking callbck for expired subscription :" + entry.getKey());
                continue;
            }
            SubscriptionCallbackHolder subsCbHolder = entry.getValue();
            subsCbHolder.updateLocalCallbackDevice(localDevice);
        }

    }

    /**
     * @see com.amazon.whisperlink.platform.listener.NetworkStateListener#onNetworkDisconnected(String)
     */
    @Override
    public void onNetworkDisconnected(String networkId) {
        // Do nothing.
        Log.debug(TAG, "onNetworkDisconnected:" + networkId);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    /**
     * Immutable result of a renewal pass; the minimum is 0 whenever renewed is false.
     */
    private static class RenewSubscriptionResult {
        private final boolean renewed;
        private final long minExpirationTimeInMillis;

        public RenewSubscriptionResult(boolean renewed, long minExpirationTimeInMillis) {
            super();
            this.renewed = renewed;
            this.minExpirationTimeInMillis = minExpirationTimeInMillis;
        }

        public boolean isRenewed() {
            return renewed;
        }

        public long getMinExpirationTimeInMillis() {
            return minExpirationTimeInMillis;
        }

    }

    // Holds a list of subscriptions for a callback. Each subscription
    // will be to 1 publisher. Holds all the subscriptions created for 1 callback.
    // One callback can have subscriptions to multiple publishers.
    private static class SubscriptionCallbackHolder {
        /**
         * The same list object built in subscribeToChanges; the holder's own methods guard it with
         * the holder's monitor.
         */
        private final List<ActivityProviderSubscription> subscriptions;
        /**
         * Its device can be replaced by updateLocalCallbackDevice after a network change.
         */
        private final DeviceCallback callback;

        public SubscriptionCallbackHolder(List<ActivityProviderSubscription> subscriptions, DeviceCallback callback) {
            super();
            this.subscriptions = subscriptions;        // 1 subscription --- 1 publisher
            this.callback = callback;
        }

        /**
         * Copies the list under the lock so that slow network calls run without holding it.
         * Publishers the registrar reports as unavailable keep their old entry and add nothing to
         * the minimum. Every other publisher is renewed by subscription id, and on failure the old
         * entry is kept. Example: A renewed at 30000, B failing with an old 20000 and C
         * unavailable at 10000 give [A', B, C] with a minimum of 20000.
         */
        public RenewSubscriptionResult renewSubscriptions() {
            List<ActivityProviderSubscription> subscriptionsCopy = null;
            synchronized (this) {
                subscriptionsCopy = new ArrayList<ActivityProviderSubscription>(subscriptions);
            }
            Log.info(TAG, "renewSubscriptions - #Subscriptions :" + subscriptions.size());
            List<ActivityProviderSubscription> newSubscriptionsList = new ArrayList<ActivityProviderSubscription>();
            long minExpirationTimeInMillis = Long.MAX_VALUE;
            // If the registrar cannot be reached, the list is treated as empty, so every publisher
            // gets a renewal attempt.
            List<Device> unavailableDevices = getUnavailableDevices();
            if (unavailableDevices == null) {
                unavailableDevices = new ArrayList<Device>();
            }

            for (ActivityProviderSubscription subscription : subscriptionsCopy) {
                Device publisher = subscription.getPublisher();

                boolean found = false;
                for (Device unavailableDevice : unavailableDevices) {
                    if (unavailableDevice.getUuid().equals(publisher.getUuid())) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    Log.debug(TAG, "Publisher :" + WhisperLinkUtil.printDeviceUuid(publisher)
                            + " is unreachable. Keeping old subscription to try again next time.");
                    newSubscriptionsList.add(subscription);
                    continue;
                }

                ActivityProviderSubscription newSubscription = null;
                Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = null;
                try {
                    // Connects using the registrar's current record for the publisher uuid rather
                    // than the stored publisher object.
                    conn = new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                            WhisperLinkUtil.getDevice(publisher.getUuid()),
                            ActivityProviderService.getActivityProviderServiceDescription(),
                            new ActivityProvider.Client.Factory());

                    ActivityProvider.Iface client = conn.connect();
                    newSubscription = client.renewSubscription(subscription.getSubscriptionId());
                } catch (Exception e) {
                    Log.error(TAG, "Failed to connect to activity provider (for subscription renewal) for device :"
                            + subscription.getPublisher().uuid, e);
                    newSubscription = null;
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }

                long expTimeFromSubscption = 0;
                if (newSubscription != null) {
                    newSubscriptionsList.add(newSubscription);
                    expTimeFromSubscption = newSubscription.getExpirationTimeInMillis();
                } else {
                    // Failure in contacting the Activity Provider. Put the
                    // old subscription back in the list and continue.
                    newSubscriptionsList.add(subscription);
                    expTimeFromSubscption = subscription.getExpirationTimeInMillis();
                    Log.error(TAG, "Renewal failed for subcription :"
                            + WhisperLinkUtil.getFormattedDeviceUuid(subscription.getPublisher())
                            + ". Still keeping the old subscription to try again later.");

                }
                // Zero or negative expirations are left out of the minimum.
                if (expTimeFromSubscption > 0 && expTimeFromSubscption < minExpirationTimeInMillis) {
                    minExpirationTimeInMillis = expTimeFromSubscption;
                }
            }
            // Long.MAX_VALUE means no entry contributed, so it becomes 0, which forces renewed to
            // be false below.
            if (minExpirationTimeInMillis == Long.MAX_VALUE) {
                Log.error(TAG, "minExpirationTime is not set. No renewal was successful.");
                minExpirationTimeInMillis = 0;
            }
            // Each copied entry adds exactly one element, so the list is empty only when the
            // holder had no subscriptions. The stored list is replaced only on success and is
            // otherwise left as it was.
            boolean renewed = (!newSubscriptionsList.isEmpty() && minExpirationTimeInMillis > 0);
            if (renewed) {
                synchronized (this) {
                    subscriptions.clear();
                    subscriptions.addAll(newSubscriptionsList);
                }
            }
            return new RenewSubscriptionResult(renewed, minExpirationTimeInMillis);
        }

        /**
         * Works on a copy taken under the lock. Each cancel uses its own connection, and a failure
         * is logged without stopping the rest. The local list is not cleared; the caller drops the
         * whole holder instead.
         */
        public void cancelSubscriptions() {
            List<ActivityProviderSubscription> subscriptionsCopy = null;
            synchronized (this) {
                subscriptionsCopy = new ArrayList<ActivityProviderSubscription>(subscriptions);
            }

            for (final ActivityProviderSubscription subscription : subscriptionsCopy) {
                Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = null;
                try {
                    conn = new Connection(subscription.getPublisher(),
                            ActivityProviderService.getActivityProviderServiceDescription(),
                            new ActivityProvider.Client.Factory());
                    Log.debug(TAG, "Cancelling Subscription to  :"
                            + WhisperLinkUtil.printDeviceUuid(subscription.getPublisher()));
                    ActivityProvider.Iface client = conn.connect();
                    client.cancelSubscription(subscription.getSubscriptionId());
                } catch (WPTException te) {
                    Log.error(TAG, "Connection to Activity Provider failed when cancelling subscription. Reason :"
                            + te.getType() + ". Subscription :"
                            + WhisperLinkUtil.getFormattedDeviceUuid(subscription.getPublisher()));
                } catch (Exception e) {
                    Log.error(TAG, "Failed to connect to activity provider (for cancelling subscription) for device :"
                            + subscription.getPublisher().uuid + ". Message :" + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }
            }
        }

        /**
         * Holds the holder's lock for the whole remote call and subscribes with fetchCurrent set.
         * An entry with the same publisher uuid and subscription id is replaced.
         */
        public synchronized void subscribeToDevice(Device device) {
            ActivityProviderSubscription subscription = ActivityRegistrarService
                    .subscribeToDevice(device, callback, true);
            if (subscription != null) {
                ActivityProviderSubscription oldSubscription = getExistingSubscription(subscriptions, subscription);
                if (oldSubscription != null) {
                    subscriptions.remove(oldSubscription);
                }
                subscriptions.add(subscription);
            } else {
                Log.debug(TAG, "Can't subscribe to device=" + WhisperLinkUtil.printDeviceUuid(device));
            }
        }

        /**
         * A null or empty uuid is ignored. Every entry from that publisher is dropped locally, and
         * the publisher is not contacted.
         */
        public synchronized void removeSubscriptionFromDevice(String uuid) {
            if (StringUtil.isEmpty(uuid)) {
                return;
            }

            Iterator<ActivityProviderSubscription> iter = subscriptions.iterator();
            while (iter.hasNext()) {
                ActivityProviderSubscription subscription = iter.next();
                if (subscription.getPublisher().getUuid().equals(uuid)) {
                    Log.debug(TAG, "Removing subscription for :"
                            + WhisperLinkUtil.printDeviceUuid(subscription.getPublisher()) + ": for callback :"
                            + WhisperLinkUtil.printDeviceCallback(callback));
                    iter.remove();
                }
            }
        }

        /**
         * Only a callback that points at the local device is retargeted; callbacks on other
         * devices are left unchanged.
         */
        public synchronized void updateLocalCallbackDevice(Device newLocalDevice) {
            if (newLocalDevice == null) {
                return;
            }
            if (WhisperLinkUtil.isLocalDevice(callback.getDevice())) {
                // update the callback object
                Log.debug(TAG, "Updated callbck device");
                callback.setDevice(newLocalDevice);
            }
        }

        // Returns the devices the registrar reports as unavailable for the
        // activity subscription service, or null if the registrar can't be reached.
        private List<Device> getUnavailableDevices() {
            Connection<Registrar.Iface, Registrar.Client> conn = null;
            try {
                conn = WhisperLinkUtil.getRegistrarConnection();
                Registrar.Iface registrarClient = conn.connect();

                DescriptionFilter descriptionFilter = new DescriptionFilter();
                descriptionFilter.setUnavailable(true);
                descriptionFilter.setSid("amzn.act.sub");
                return registrarClient.getKnownDevices(descriptionFilter);
            } catch (TException e) {
                Log.error(TAG, "Exception when getting known devices from registrar", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
            // Null here, as opposed to an empty list, tells renewSubscriptions that the registrar
            // could not be reached.
            return null;
        }

    }

    /**
     * A non-static inner class, so it uses the outer executor, subscription map and expiration
     * tracker.
     */
    private class RegistrarCallbackService extends DefaultCallback implements RegistrarCb.Iface {

        /**
         * @see com.amazon.whisperlink.service.RegistrarCb.Iface#serviceAdded(Device, Description, String)
         */
        @Override
        public void serviceAdded(final Device device, Description description, String address) throws TException {
            // Only events for the ActivityProvider service id are handled; events for any other
            // service are ignored.
            if (description == null
                    || !ActivityProviderService.getActivityProviderServiceDescription().getSid()
                            .equals(description.getSid())) {
                return;
            }
            Log.debug(TAG, "New service added : dev :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            // Uses the same authorization gate as subscribeToDevice, so unauthorized remote
            // providers are never queued.
            if (!ActivityUtil.isDeviceAuthorized(device) && !WhisperLinkUtil.isLocalDevice(device)) {
                Log.debug(TAG, "Current Auth level :" + WhisperLinkUtil.getHintedAuthLevel(device)
                        + ": is lesser than min required level :1000: to subscribe to :" + device.getUuid());
                return;
            }
            // The work runs off the registrar's calling thread. Each callback that has not expired
            // subscribes to the new provider and receives its current activities.
            subscriptionTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, SubscriptionCallbackHolder> entry : subscriptionsForCallbacks.entrySet()) {
                        String callbackId = entry.getKey();
                        SubscriptionCallbackHolder subscriptionCallbackHolder = entry.getValue();
                        if (expirationTracker.isExpired(callbackId, System.currentTimeMillis(),
                                WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                            // The subscription has expired. Ignore
                            Log.info(TAG, "Subscription expired for Callback :" + callbackId);
                            continue;
                        }
                        subscriptionCallbackHolder.subscribeToDevice(device);
                    }

                }
            });

        }

        @Override
        public void serviceRemoved(final Device device, Description description, String address) throws TException {
            // Unlike serviceAdded, this also returns early on a null device, because its uuid is
            // read below.
            if (device == null
                    || description == null
                    || !ActivityProviderService.getActivityProviderServiceDescription().getSid()
                            .equals(description.getSid())) {
                return;
            }
            Log.debug(TAG, "Activity provider removed : dev :" + WhisperLinkUtil.printDeviceUuid(device));
            // Drops subscriptions to that device from every holder, expired or not.
            subscriptionTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Iterator<Map.Entry<String, SubscriptionCallbackHolder>> iterator;
                    for (iterator = subscriptionsForCallbacks.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, SubscriptionCallbackHolder> entry = iterator.next();
                        SubscriptionCallbackHolder subscriptionCallbackHolder = entry.getValue();
                        subscriptionCallbackHolder.removeSubscriptionFromDevice(device.getUuid());
                    }

                }
            });

        }

        /**
         * Search completion needs no action here.
         */
        @Override
        public void searchComplete(String id) throws TException {
        }

        /**
         * Discovery completion needs no action here.
         */
        @Override
        public void discoveryComplete(String id) throws TException {
        }

        @Override
        public TProcessor createProcessor() {
            // Handles the registrar's callbacks on the server built in startRegistrarCallback.
            return new RegistrarCb.Processor(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }

    }

}
