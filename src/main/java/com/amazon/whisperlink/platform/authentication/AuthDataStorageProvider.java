package com.amazon.whisperlink.platform.authentication;

import java.util.Map;

/**
 * Keeps the authentication records by device uuid, so that they are there again after a restart.
 * Each change returns false when it could not be stored.
 */
public interface AuthDataStorageProvider {

    boolean addRecord(String uuid, DeviceAuthenticationRecord record);

    /**
     * Stores the record, replacing any record of the device.
     */
    boolean replaceRecord(String uuid, DeviceAuthenticationRecord record);

    boolean removeRecord(String uuid);

    Map<String, DeviceAuthenticationRecord> getAllEntries();
}
