/*
 * Serves the activity provider over Thrift by handing calls from the generated processor to this
 * object. Subscription calls are forwarded to one shared ActivitySubscriptionManager, and activity
 * queries and access-level changes go to the ActivityStore singleton. onServerStart registers the
 * manager as a platform listener, starts it and creates the worker pool, and onServerStop
 * deregisters, stops and shuts them down. getCurrentActivities runs on that pool, so its results
 * reach the caller later through the callback rather than as a return value.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Activity Provider service processor to retrive callbacks, subscriptions and manage them using
 * ActivitySubscriptionManager.
 */
public class ActivityProviderService extends DefaultSystemService implements ActivityProvider.Iface {
    /**
     * 30 * 1000 gives 30 seconds for connecting back to a caller's callback.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30 * 1000;
    private static final String TAG = "ActivityProviderService";
    /**
     * Passed to shutDown together with WORKER_TOTAL_TIMEOUT: 2500 ms before forcing, 5000 ms in
     * all.
     */
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;
    /**
     * Size of the pool that runs getCurrentActivities tasks.
     */
    private static final int NUM_WORKER_THREADS = 3;

    /**
     * The same manager instance handles subscribe, renew and cancel calls and is also the listener
     * registered with the platform.
     */
    private ActivitySubscriptionManager activitySubscriptionManager = new ActivitySubscriptionManager();
    private final TaskExecutor notificationWorkerPool = new TaskExecutor(TAG);

    @Override
    public TProcessor createProcessor() {
        return new ActivityProvider.Processor<ActivityProvider.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void onServerStart() {
        PlatformManager.getPlatform().registerListener(activitySubscriptionManager);
        activitySubscriptionManager.start();
        // The pool is created here with NUM_WORKER_THREADS threads and is shut down in
        // onServerStop.
        notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
    }

    @Override
    public void onServerStop() {
        PlatformManager.getPlatform().deregisterListener(activitySubscriptionManager);
        activitySubscriptionManager.stop();
        notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
    }

    @Override
    public Description getSystemServiceDescription() {
        return getActivityProviderServiceDescription();
    }

    /**
     * @return Service Description for Activity Provider.
     */
    public static Description getActivityProviderServiceDescription() {
        Description description = new Description();
        description.sid = "amzn.act.sub";
        description.friendlyName = "ActivityProvider";
        // AccessLevel.ALL makes the service description open to every access level; version and
        // minimum supported version are both 1.
        description.accessLevel = AccessLevel.ALL.getValue();
        description.setVersion((short) 1);
        description.setMinSupportedVersion((short) 1);
        return description;
    }

    /**
     * Gets current activities on one shot by connecting to the callback and invoking callback's
     * activitiesFound telling the list of current activities on the Activity Store.
     * <p>
     * Sends local activities as well.
     *
     * @param callback The callback to which the List&lt;WPActivity&gt; should be sent
     * @throws TException
     */
    @Override
    public void getCurrentActivities(final DeviceCallback callback) throws TException {
        // The Thrift call returns as soon as the task is queued; failures inside the task are only
        // logged and never reach the caller.
        notificationWorkerPool.execute(new TaskExecutor.Task() {
            @Override
            protected void doRun() {
                // The callback's device is refreshed first because both the authorization check
                // and the visibility filter in getActivities read callback.getDevice().
                WhisperLinkUtil.refreshDeviceInCallback(callback);
                // Unauthorized callers receive no activitiesFound call and no error, only a log
                // entry.
                if (!ActivityUtil.isDeviceAuthorized(callback.getDevice())) {
                    Log.info(TAG, "Device not authorized for getting current activities: "
                            + WhisperLinkUtil.getFormattedDeviceCallback(callback));
                    return;
                }

                Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client> connection = new Connection<>(callback, new ActivityProviderCallback.Client.Factory());
                try {
                    ActivityProviderCallback.Iface iface = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
                    // Result is keyed by source device and holds only the activities that
                    // ActivityHolder.isActivityVisible allows for the calling device, so the
                    // caller's own view depends on private mode and per-activity access levels.
                    Map<Device, List<WPActivity>> activities = ActivityStore.getSingletonInstance().getActivities(callback.getDevice());
                    for (Device device : activities.keySet()) {
                        List<WPActivity> activityList = activities.get(device);
                        Log.debug(TAG, "Sending current activities to the callback :"
                                + WhisperLinkUtil.printDeviceCallback(callback) + ": activties :"
                                + activityList + ". Device :"
                                + WhisperLinkUtil.printDeviceUuid(device));
                        // A device whose activities are all hidden from the caller maps to an
                        // empty list and is skipped, so no empty activitiesFound call is made.
                        if (activityList != null && activityList.size() > 0) {
                            iface.activitiesFound(device, activityList);
                        }
                    }
                } catch (Exception e) {
                    // A failure on any device, including a failed activitiesFound, ends the loop,
                    // and devices not yet sent are dropped for this request.
                    Log.error(TAG,
                            "Could not connect to ActivityProviderCallback for callback :"
                                    + WhisperLinkUtil.printDeviceCallback(callback)
                                    + ". Message :" + e.getMessage());
                } finally {
                    // Runs on both success and failure, so the connection is closed even when
                    // connect itself threw.
                    connection.close();
                }
            }
        });
    }

    /**
     * Subscribes for changes in activities between the callback.
     *
     * @param callback The callback to which the subscriptions have to be given
     * @return Subscription which should be used by the clients to renew subscriptions
     * @throws TException
     */
    @Override
    public ActivityProviderSubscription subscribeToChanges(DeviceCallback callback) throws TException {
        return activitySubscriptionManager.subscribeToChanges(callback);
    }

    /**
     * Renews already existing subscription.
     *
     * @param subscriptionId The subscription that has to be renewed
     * @return renewed subscription
     * @throws TException
     */
    @Override
    public ActivityProviderSubscription renewSubscription(String subscriptionId) throws TException {
        return activitySubscriptionManager.renewSubscription(subscriptionId);
    }

    /**
     * Cancels already existing subscription.
     *
     * @param subscriptionId The subscription that has to be deleted
     * @throws TException
     */
    @Override
    public void cancelSubscription(String subscriptionId) throws TException {
        activitySubscriptionManager.cancelSubscription(subscriptionId);
    }

    @Override
    public AccessLevelChangeCode changeActivityAccessLevel(Device callerDevice, BasicActivityKey activityKey, ActivityAccessLevel accessLevel) throws TException {
        // The local device is always the source, so only activities registered under it can
        // change; the store returns FAILURE_ACTIVITY_NOT_PRESENT, FAILURE_NO_PERMISSION_TO_MODIFY
        // when callerDevice cannot see the activity, or SUCCESS, including when the level is
        // already equal.
        return ActivityStore.getSingletonInstance().modifyAccessLevel(callerDevice, WhisperLinkUtil.getLocalDevice(false), activityKey, accessLevel);
    }
}
