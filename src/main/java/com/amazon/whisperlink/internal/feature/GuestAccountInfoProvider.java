package com.amazon.whisperlink.internal.feature;

import com.amazon.whisperlink.service.Device;

/**
 * Feature that grants guest access (level 100) to other devices. Without it no guest level is
 * given.
 */
public interface GuestAccountInfoProvider {

    /**
     * @param channelId the channel the device connected on
     */
    boolean connectedPrivately(String channelId, Device remote);

    boolean hasGuestPrivileges(Device remote);

    /**
     * Asks the user to approve the device.
     */
    void addNewRequest(Device remote);

    /**
     * @return true when the user approved the device within the time
     */
    boolean listenForRequest(Device remote, long timeoutMillis);
}
