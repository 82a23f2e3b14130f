package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

/**
 * What explorers report to: the devices and services they find and lose.
 */
public interface DescriptionProvider {

    DiscoveryStore getDiscoveryStore();

    void deviceFound(Explorer explorer, Device device);

    /**
     * The device is no longer reachable on the explorer's routes.
     */
    void deviceLost(Explorer explorer, Device device);

    void serviceFound(Explorer explorer, Description description, Device device);

    void serviceLost(Explorer explorer, Description description, Device device);

    void searchComplete(Explorer explorer);
}
