package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.BasicActivityKey;

public class WhisperLinkUtil {
    /** The authorization level hinted by a device on the same account as this one. */
    private static final int SAME_ACCOUNT_AUTH_LEVEL = 1000;
    private static final String WPEN_ID_SEPARATOR = "_";

    /**
     * @return the known record of the device, the local device for its uuid; null if unknown.
     */
    public static Device getDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        Device localDevice = getLocalDevice(true);
        if (uuid.equals(localDevice.getUuid())) {
            return localDevice;
        }
        // TODO: registrar lookup
        return null;
    }

    /**
     * Replaces the device of the callback by its current record, when it is known.
     */
    public static void refreshDeviceInCallback(DeviceCallback callback) {
        if (callback == null || callback.getDevice() == null) {
            return;
        }
        Device device = getDevice(callback.getDevice().getUuid());
        if (device != null) {
            callback.setDevice(device);
        }
    }

    /**
     * @return the authorization level the device hints at without authenticating: that of the
     *         same account when its account hint is this device's, else 0.
     */
    public static int getHintedAuthLevel(Device device) {
        String accountHint = device == null ? null : device.getAccountHint();
        if (StringUtil.isEmpty(accountHint)) {
            return 0;
        }
        return accountHint.equals(getLocalDevice(false).getAccountHint()) ? SAME_ACCOUNT_AUTH_LEVEL : 0;
    }

    /**
     * @return the id under which an activity publishes its properties: serviceId_activityId, or
     *         the service id alone for no activity id.
     */
    public static String getWPENId(String serviceId, String activityId) {
        return activityId == null ? serviceId : serviceId + WPEN_ID_SEPARATOR + activityId;
    }

    /**
     * The inverse of {@link #getWPENId(String, String)}: the activity id follows the last
     * separator.
     */
    public static BasicActivityKey getActivityKeyFromWPENId(String wpenId) {
        if (wpenId == null) {
            return null;
        }
        int separator = wpenId.lastIndexOf(WPEN_ID_SEPARATOR);
        if (separator < 0) {
            return new BasicActivityKey(wpenId, null);
        }
        return new BasicActivityKey(wpenId.substring(0, separator), wpenId.substring(separator + 1));
    }

    public static String printDeviceUuid(Device device) {
        return device == null ? "null" : device.uuid;
    }

    public static String printDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return printDeviceUuid(callback.device) + ":"
                + (callback.callbackService == null ? "null" : callback.callbackService.sid);
    }

    public static String getFormattedDeviceUuid(Device device) {
        return device == null ? "null" : "[uuid=" + device.getUuid() + ", name=" + device.getFriendlyName() + "]";
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        return "[device=" + getFormattedDeviceUuid(callback.getDevice()) + ", sid="
                + (callback.getCallbackService() == null ? null : callback.getCallbackService().getSid()) + "]";
    }
}
