package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

public class WhisperLinkUtil {

    private static final String DEVICE_MANAGER_SID = "amzn.dmgr";

    /**
     * @return the description of the device manager, the service through which devices that find
     *         each other exchange their services
     */
    public static Description getDeviceManagerServiceDescription() {
        return new Description(DEVICE_MANAGER_SID, "DeviceManager", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    public static boolean isDeviceManagerService(Description description) {
        return description != null && DEVICE_MANAGER_SID.equals(description.getSid());
    }
}
