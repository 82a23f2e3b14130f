package com.amazon.whisperlink.internal.feature;

/**
 * Platform feature: the device's private mode for activities. While it is on, no activity of
 * this device is shown to another device.
 */
public interface ActivityPrivacyManager {

    void setIsInPrivateMode(boolean isInPrivateMode);

    boolean isInPrivateMode();
}
