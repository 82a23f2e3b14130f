package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;

public class WhisperLinkUtil {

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
}
