/*
 * Persists device authentication records in a private SharedPreferences file, one string per
 * device uuid holding the highest level, the createdLocally flag and the secret joined by commas.
 * addRecord and replaceRecord both overwrite the uuid's entry, and each write commits
 * synchronously, returning whether the commit succeeded. getAllEntries parses every stored value
 * back into a record.
 */
package com.amazon.whisperlink.port.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.whisperlink.platform.authentication.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the authentication records in the application's SharedPreferences "whisperlink.auth", one
 * entry per device uuid: "level,createdLocally,secret".
 */
public class AndroidAuthDataStorageProvider implements AuthDataStorageProvider {
    public static final String STORAGE_NAME = "whisperlink.auth";

    private final SharedPreferences storage;

    public AndroidAuthDataStorageProvider(Context context) {
        storage = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean addRecord(String uuid, DeviceAuthenticationRecord record) {
        return replaceRecord(uuid, record);
    }

    @Override
    public boolean replaceRecord(String uuid, DeviceAuthenticationRecord record) {
        return storage.edit().putString(uuid, record.highestLevel + "," + record.createdLocally + "," + record.secret)
                .commit();
    }

    @Override
    public boolean removeRecord(String uuid) {
        return storage.edit().remove(uuid).commit();
    }

    @Override
    public Map<String, DeviceAuthenticationRecord> getAllEntries() {
        Map<String, DeviceAuthenticationRecord> records = new HashMap<>();
        for (Map.Entry<String, ?> entry : storage.getAll().entrySet()) {
            // The limit of 3 keeps any commas inside the secret, which is stored last:
            // "2,true,a,b" gives level 2, createdLocally true and secret "a,b". A value with fewer
            // than three fields is left out of the returned map.
            String[] fields = String.valueOf(entry.getValue()).split(",", 3);
            if (fields.length == 3) {
                records.put(entry.getKey(), new DeviceAuthenticationRecord(fields[2], Integer.parseInt(fields[0]),
                        Boolean.parseBoolean(fields[1])));
            }
        }
        return records;
    }
}
