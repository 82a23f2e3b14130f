package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.service.Device;

/**
 * This class is a DTO for the events thrown by {@link ActivityStore} to the observers in the
 * event of activities changed.
 */
public class ActivityNotification {
    private NotificationType notificationType;
    private Object payload;
    private Device sourceDevice; // to whom the activity belongs

    /**
     * Describes the type of notification being delivered to the listener.
     */
    public enum NotificationType {
        ACTIVITY_ADDED, // activity added or present previously.
        ACTIVITY_REMOVED, //  activity removed
        ACCESS_LEVEL_CHANGED, // activity access level changed
        DEVICES_INVOLVED_MODIFIED, //  devices involved in the activity modified
    }

    public ActivityNotification(NotificationType notificationType, Object payload, Device sourceDevice) {
        this.notificationType = notificationType;
        this.payload = payload;
        this.sourceDevice = sourceDevice;
    }

    /**
     * @return NotificationType.
     */
    public NotificationType getNotificationType() {
        return notificationType;
    }

    /**
     * @return description for the source device.
     */
    public Device getSourceDevice() {
        return sourceDevice;
    }

    /**
     * @return payload, which is based on the {@link #notificationType}:
     * {ACTIVITY_ADDED, WPActivity}
     * {ACTIVITY_REMOVED, BasicActivityKey}
     * {ACCESS_LEVEL_CHANGED, ActivityStore.ActivityHolder}
     * {DEVICES_INVOLVED_MODIFIED, WPActivity}
     */
    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ActivityNotification [" +
                "[Notification Type :" + notificationType +
                "] [Payload :" + payload +
                "]]";
    }
}
