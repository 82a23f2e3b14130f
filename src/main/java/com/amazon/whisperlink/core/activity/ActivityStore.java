package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains 2 datastructures
 * - it maps deviceUuid to the activities of that device, keyed by BasicActivityKey
 * - it maps deviceUuid to Device
 * <p>
 * Observers are notified with an {@link ActivityNotification} whenever activities are added,
 * removed or modified.
 */
public class ActivityStore extends Observable implements ActivityPrivacyManager {
    private static final String TAG = "ActivityStore";

    /**
     * This class is used internally to track the activity description as well as the device
     * which is responsible for setting the access level for the descriptor.
     */
    public static class ActivityHolder {
        private final WPActivity activity;
        private Device accessLevelModifier;

        public ActivityHolder(WPActivity activity, Device accessLevelModifier) {
            if (activity == null) {
                throw new IllegalArgumentException("Activity description cannot be null");
            }
            this.activity = activity;
            this.accessLevelModifier = accessLevelModifier;
        }

        public WPActivity getActivity() {
            return activity;
        }

        public Device getAccessLevelModifier() {
            return accessLevelModifier;
        }

        public void setAccessLevelModifier(Device accessLevelModifier) {
            this.accessLevelModifier = accessLevelModifier;
        }

        /**
         * @param accessor Device trying to acces
         * @return True if the requester is allowed.
         */
        public boolean isActivityVisible(Device accessor) {
            Log.debug(TAG, "Access level modifier :" + WhisperLinkUtil.printDeviceUuid(accessLevelModifier)
                    + ": requester :" + WhisperLinkUtil.printDeviceUuid(accessor));

            if (ActivityStore.getSingletonInstance().isInPrivateMode()) {
                Log.debug(TAG, "In Private Mode :" + WhisperLinkUtil.printDeviceUuid(accessor) +
                        ": local :" + WhisperLinkUtil.printDeviceUuid(
                        ActivityStore.getSingletonInstance().getLocalDevice()));
                if (ActivityStore.getSingletonInstance().getLocalDevice().getUuid().equals(
                        accessor.getUuid())) {
                    return true;
                } else {
                    return false;
                }
            } else if (ActivityAccessLevel.PRIVATE.equals(activity.accessLevel)) {
                return (accessLevelModifier != null) &&
                        (accessor != null) &&
                        (accessLevelModifier.getUuid() != null) &&
                        (accessLevelModifier.getUuid().equals(accessor.getUuid())) ||
                        (accessLevelModifier == null);
            } else {
                // Supports checks for public and add more here as necessary.
                return true;
            }
        }

        @Override
        public String toString() {
            return "ActivityHolder [" +
                    "[Activity :" + activity +
                    "] [Access Level Modifier :" + WhisperLinkUtil.printDeviceUuid(
                    accessLevelModifier) +
                    "]]";
        }
    }

    // deviceUuid , BasicActivityKey, WPActivity
    Map<String, Map<BasicActivityKey, ActivityHolder>> deviceActivityStore;
    // deviceUuid, Device
    Map<String, Device> deviceStore;

    Device localDevice = null;
    boolean isInPrivateMode = false;

    private static class SingletonHolder {
        public static final ActivityStore INSTANCE = new ActivityStore();
    }

    public static ActivityStore getSingletonInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initializes the map object of current activities.
     */
    ActivityStore() {
        deviceActivityStore = new ConcurrentHashMap<>();
        deviceStore = new ConcurrentHashMap<>();
    }

    /**
     * Sets whether the device is in private mode or not.
     *
     * @param isInPrivateMode if the device is in private mode
     */
    @Override
    public void setIsInPrivateMode(boolean isInPrivateMode) {
        Log.debug(TAG, "Changing private mode from :" + this.isInPrivateMode + ": to :" +
                isInPrivateMode);
        if (this.isInPrivateMode == isInPrivateMode) {
            return;
        }
        if (!isInPrivateMode) {
            this.isInPrivateMode = isInPrivateMode;
        }
        Device localDevice = getLocalDevice();
        for (String deviceUuid : deviceActivityStore.keySet()) {
            Map<BasicActivityKey, ActivityHolder> activityMap = deviceActivityStore.get(deviceUuid);
            for (Map.Entry<BasicActivityKey, ActivityHolder> activityEntry : activityMap.entrySet()) {
                // No need to send a notification if it was added by the same device earlier
                // and has already been private
                ActivityHolder holder = activityEntry.getValue();
                if (ActivityAccessLevel.PRIVATE.equals(holder.getActivity().getAccessLevel()) &&
                        getLocalDevice().getUuid().equals(holder.getAccessLevelModifier().getUuid())) {
                    continue;
                }
                // private copy of the activity for the access level notification
                WPActivity oldWPActivity = holder.getActivity();
                WPActivity activity = new WPActivity(oldWPActivity);
                activity.setAccessLevel(ActivityAccessLevel.PRIVATE);
                ActivityHolder activityHolder = new ActivityHolder(activity, localDevice);
                setChanged();
                if (isInPrivateMode) {
                    notifyObservers(
                            new ActivityNotification(ActivityNotification.NotificationType.ACCESS_LEVEL_CHANGED,
                                    activityHolder, deviceStore.get(deviceUuid)));
                } else {
                    notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_ADDED,
                            holder.getActivity(), deviceStore.get(deviceUuid)));
                }
            }
        }
        if (isInPrivateMode) {
            this.isInPrivateMode = isInPrivateMode;
        }
    }

    /**
     * @return true if it is in private mode currently.
     */
    @Override
    public boolean isInPrivateMode() {
        return isInPrivateMode;
    }

    /**
     * Gets the local device
     *
     * @return Returns the local device.
     */
    private Device getLocalDevice() {
        if (localDevice == null) {
            return WhisperLinkUtil.getLocalDevice(false);
        } else {
            return localDevice;
        }
    }

    /**
     * Registers a new activity or replaces exisiting activity.
     *
     * @param device   Device for which the activity should be registered
     * @param activity Activity to be added
     * @throws IllegalArgumentException when the description or key or type is null.
     */
    public void registerActivity(Device device, WPActivity activity) {
        if (activity == null || activity.key == null || activity.type == null ||
                device == null || device.getUuid() == null) {
            throw new IllegalArgumentException(
                    "Null values are not allowed for activity description, key and type or device and" +
                            " it's UUID");
        }
        if (deviceActivityStore.putIfAbsent(device.getUuid(), new HashMap<BasicActivityKey, ActivityHolder>()) == null) {
            deviceStore.put(device.getUuid(), device);
        }
        Map<BasicActivityKey, ActivityHolder> activityMap = deviceActivityStore.get(device.getUuid());
        activityMap.put(activity.key, new ActivityHolder(activity, getLocalDevice()));
        activity.properties = PubSubTracker.getSingletonInstance().
                getPropertiesForPublisher(device, WhisperLinkUtil.getWPENId(activity.key.serviceId, activity.key.activityId));
        setChanged();
        notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_ADDED,
                activity, device));
    }

    /**
     * DeRegisters an activity and notifies the observers.
     *
     * @param device Device for which the activity should be removed
     * @param key    ActivityKey to be removed.
     * @throws IllegalArgumentException when the key is null
     */
    public void deregisterActivity(Device device, BasicActivityKey key) {
        if (key == null) {
            throw new IllegalArgumentException("Null value is not allowed for key");
        }

        if (!deviceActivityStore.containsKey(device.getUuid())) {
            Log.error(TAG, "Activity " + key + "not present in the device " +
                    WhisperLinkUtil.printDeviceUuid(device) + " anymore");
            return;
        }

        Map<BasicActivityKey, ActivityHolder> activityMap = deviceActivityStore.get(device.getUuid());
        if (!activityMap.containsKey(key)) {
            return;
        }

        setChanged();
        notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_REMOVED,
                key, device));
        activityMap.remove(key);
        if (activityMap.isEmpty()) {
            deviceActivityStore.remove(device.getUuid());
        }
    }

    /*
    getActivities which would return a list of activities to the caller
    * */
    public Map<Device, List<WPActivity>> getActivities(Device accessor) {
        Map<Device, List<WPActivity>> allActivities = new HashMap<>();
        for (String deviceUuid : deviceActivityStore.keySet()) {
            List<WPActivity> activitiesPerDevice = new ArrayList<WPActivity>();
            Map<BasicActivityKey, ActivityHolder> activityMap = deviceActivityStore.get(deviceUuid);
            Set<BasicActivityKey> keys = activityMap.keySet();
            if (keys != null) {
                Log.debug(TAG, "# activities present :" + keys.size());

                for (BasicActivityKey key : keys) {
                    Log.debug(TAG, "Looking at activity :" + key);
                    ActivityHolder holder = activityMap.get(key);
                    if (holder.isActivityVisible(accessor)) {
                        Log.debug(TAG, "Activity is visible to requester :");
                        WPActivity activity = holder.getActivity();
                        activity.properties = PubSubTracker.getSingletonInstance().
                                getPropertiesForPublisher(deviceStore.get(deviceUuid),
                                        WhisperLinkUtil.getWPENId(key.serviceId, key.activityId));
                        activitiesPerDevice.add(activity);
                    }
                }
            } else {
                return null;
            }
            allActivities.put(deviceStore.get(deviceUuid), activitiesPerDevice);
        }
        return allActivities;
    }

    public void activityDevicesModified(Device device, BasicActivityKey key, List<Device> devicesInvolved) {
        if (key == null) {
            throw new IllegalArgumentException("Null value is not allowed for key");
        }

        if (!deviceActivityStore.containsKey(device.getUuid())) {
            Log.error(TAG, "Activity " + key + "not present in the device " +
                    WhisperLinkUtil.printDeviceUuid(device) + " anymore");
            return;
        }

        Map<BasicActivityKey, ActivityHolder> activityMap = deviceActivityStore.get(device.getUuid());
        if (!activityMap.containsKey(key)) {
            return;
        }
        ActivityHolder holder = activityMap.get(key);
        holder.getActivity().devicesInvolved = devicesInvolved;
        setChanged();
        notifyObservers(new ActivityNotification(
                ActivityNotification.NotificationType.DEVICES_INVOLVED_MODIFIED,
                holder.getActivity(), device));
    }

    /**
     * Modifies access level of an activity present in a device. Sends updates accordingly.
     *
     * @param accessor               Device requesting the change
     * @param sourceDevice           Device for which the activity is asked to be modified
     * @param activityKey            Activity from the device which has to be modified.
     * @param newActivityAccessLevel the new access level to be applied
     * @return whether the change was successful or not
     */
    public AccessLevelChangeCode modifyAccessLevel(Device accessor, Device sourceDevice, BasicActivityKey activityKey, ActivityAccessLevel newActivityAccessLevel) {
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity " + activityKey + "not present in the device " +
                    WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
            return AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT;
        }

        ActivityHolder holder = deviceActivityStore.get(sourceDevice.getUuid()).get(activityKey);

        if (holder == null) {
            return AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT;
        } else if (holder.isActivityVisible(accessor)) {
            // Check if change is needed
            ActivityAccessLevel oldActivityAccessLevel = holder.getActivity().getAccessLevel();
            if (oldActivityAccessLevel != null && oldActivityAccessLevel.equals(newActivityAccessLevel)) {
                return AccessLevelChangeCode.SUCCESS;
            }

            WPActivity oldWPActivity = holder.getActivity();
            WPActivity activity = new WPActivity(oldWPActivity);
            activity.setAccessLevel(newActivityAccessLevel);
            ActivityHolder activityHolder = new ActivityHolder(activity, accessor);
            setChanged();

            if (ActivityAccessLevel.PRIVATE.equals(oldActivityAccessLevel)) {
                // Visible to the subscribers before they are told of it
                holder.getActivity().setAccessLevel(newActivityAccessLevel);
                holder.setAccessLevelModifier(accessor);
                WPActivity addedActivity = activityHolder.getActivity();
                addedActivity.properties = PubSubTracker.getSingletonInstance().
                        getPropertiesForPublisher(sourceDevice,
                                WhisperLinkUtil.getWPENId(addedActivity.key.serviceId, addedActivity.key.activityId));
                notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_ADDED, addedActivity, sourceDevice));
            } else {
                notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACCESS_LEVEL_CHANGED,
                        activityHolder, sourceDevice));
            }

            holder.getActivity().setAccessLevel(newActivityAccessLevel);
            holder.setAccessLevelModifier(accessor);
            return AccessLevelChangeCode.SUCCESS;
        } else {
            return AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY;
        }
    }

    /**
     * Gets the {@link com.amazon.whisperlink.service.activity.BasicActivityKey} based on the
     * given wpenid which is {@link com.amazon.whisperlink.service.activity.BasicActivityKey#serviceId}_
     * {@link com.amazon.whisperlink.service.activity.BasicActivityKey#activityId}.
     *
     * @param wpenid wpenid
     * @return Returns the corresponding key.
     */
    public BasicActivityKey getActivityKeyFromWPENId(Device device, String wpenid) {
        if (wpenid == null)
            return null;
        BasicActivityKey key = WhisperLinkUtil.getActivityKeyFromWPENId(wpenid);
        if (!deviceActivityStore.containsKey(device.getUuid())) {
            Log.error(TAG, "Activity " + key + "not present in the device " +
                    WhisperLinkUtil.printDeviceUuid(device) + " anymore");
            return null;
        }

        Map<BasicActivityKey, ActivityHolder> activityMap = deviceActivityStore.get(device.getUuid());
        if (activityMap.containsKey(key)) {
            return key;
        } else {
            for (BasicActivityKey existingKey : activityMap.keySet()) {
                if (key.serviceId != null && key.serviceId.equals(existingKey.serviceId) &&
                        ((key.activityId != null && key.activityId.equals(existingKey.activityId)) ||
                                (key.activityId == null && existingKey.activityId == null))) {
                    return existingKey;
                }
            }
            return null;
        }

    }

    /**
     * Checks if an activity is accessible to the accessor.
     *
     * @return True if the activity is visible.
     */
    public boolean isActivityVisible(Device accessor, Device sourceDevice, BasicActivityKey activityKey) {
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity " + activityKey + " not present in the device " +
                    WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
            return false;
        }

        ActivityHolder holder = deviceActivityStore.get(sourceDevice.getUuid()).get(activityKey);
        if (holder == null) {
            Log.error(TAG, "Activity " + activityKey + " is not being tracked");
            return false;
        } else if (holder.isActivityVisible(accessor)) {
            return true;

        } else {
            return false;
        }

    }
}
