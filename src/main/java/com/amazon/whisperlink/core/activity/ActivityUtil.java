package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * Rules shared by the activity services.
 */
public final class ActivityUtil {
    /** The lowest authorization level that lets a device take part in activities. */
    public static final int MIN_AUTH_LEVEL_FOR_ACTIVITIES = 1000;

    private ActivityUtil() {
    }

    /**
     * @return true for the local device and for a device whose hinted authorization level is at
     *         least {@link #MIN_AUTH_LEVEL_FOR_ACTIVITIES}.
     */
    public static boolean isDeviceAuthorized(Device device) {
        if (device == null) {
            return false;
        }
        return WhisperLinkUtil.isLocalDevice(device)
                || WhisperLinkUtil.getHintedAuthLevel(device) >= MIN_AUTH_LEVEL_FOR_ACTIVITIES;
    }
}
