package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Names and TXT records of the discovery records that the explorers advertise and read.
 * <p/>
 * An mDNS instance name is "sid-uuid-snapshotHash-sequence", the dots of the sid written as
 * underscores (jmdns loses instance names that hold dots); it stays within one 63-byte label. The
 * TXT keys: "n" friendly name, "u" uuid, "t" device type, "a" access level and "v" version of the
 * service, "dpv" version of this record format, "sp" the secure port of a tcp route.
 */
public class AndroidMdnsUtil {
    private static final String TAG = "AndroidMdnsUtil";

    private static final int MAX_SEQUENCE = 100000;
    private static final String NAME_SEPARATOR = "-";
    private static final String KEY_NAME = "n";
    private static final String KEY_UUID = "u";
    private static final String KEY_DEVICE_TYPE = "t";
    private static final String KEY_ACCESS_LEVEL = "a";
    private static final String KEY_VERSION = "v";
    private static final String KEY_RECORD_VERSION = "dpv";
    private static final String KEY_SECURE_PORT = "sp";
    private static final String RECORD_VERSION = "1";

    public static int createRandomSequence() {
        return EncryptionUtil.randomGenerator.nextInt(MAX_SEQUENCE);
    }

    public static int getNextSequence(int sequence) {
        return (sequence + 1) % MAX_SEQUENCE;
    }

    /**
     * @return the account hint of this device, the subtype of its records; null if none
     */
    public static String getAccountHint() {
        return WhisperLinkUtil.getLocalDevice(false).getAccountHint();
    }

    public static String compileAvahiServiceName(String sid, String uuid, String snapshotHash, int sequence) {
        return sid.replace('.', '_') + NAME_SEPARATOR + uuid + NAME_SEPARATOR + snapshotHash + NAME_SEPARATOR
                + sequence;
    }

    /**
     * @return the parts of a name made by {@link #compileAvahiServiceName}, null for another name
     */
    public static AndroidMdnsRecord parseAvahiServiceName(String name) {
        String[] parts = name.split(NAME_SEPARATOR);
        int n = parts.length;
        if (n < 4) {
            return null;
        }
        try {
            int sequence = Integer.parseInt(parts[n - 1]);
            String sid = name.substring(0, name.length() - parts[n - 1].length() - parts[n - 2].length()
                    - parts[n - 3].length() - 3 * NAME_SEPARATOR.length());
            return new AndroidMdnsRecord(sid.replace('_', '.'), parts[n - 3], parts[n - 2], sequence);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param protocol "tcp" for a record whose route has ports
     * @param route the route the record advertises; null for the device's "inet" route
     * @return the TXT pairs of a record of the description on the device; the map may be changed
     */
    public static Map<String, String> compileAvahiTxtRecordPairs(String protocol, Route route, Device device,
                                                                  Description description) {
        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put(KEY_NAME, device.getFriendlyName());
        pairs.put(KEY_UUID, device.getUuid());
        pairs.put(KEY_DEVICE_TYPE, String.valueOf(device.getDeviceType()));
        pairs.put(KEY_ACCESS_LEVEL, String.valueOf(description.getAccessLevel()));
        pairs.put(KEY_VERSION, String.valueOf(description.getVersion()));
        pairs.put(KEY_RECORD_VERSION, RECORD_VERSION);
        if (route == null && device.getRoutes() != null) {
            route = device.getRoutes().get("inet");
        }
        if ("tcp".equals(protocol) && route != null && route.isSetSecurePort()) {
            pairs.put(KEY_SECURE_PORT, String.valueOf(route.getSecurePort()));
        }
        return pairs;
    }

    /**
     * @return the device the TXT pairs tell of, reached by the route under routeId; null if they
     *         lack its uuid or type
     */
    public static Device populateDevice(Map<String, String> txt, String routeId, Route route,
                                        AndroidMdnsRecord record) {
        Device device = new Device();
        device.setUuid(txt.containsKey(KEY_UUID) ? txt.get(KEY_UUID) : record.getUuid());
        device.setFriendlyName(txt.get(KEY_NAME));
        try {
            device.deviceType = Integer.parseInt(txt.get(KEY_DEVICE_TYPE));
            if (txt.containsKey(KEY_SECURE_PORT)) {
                route.setSecurePort(Integer.parseInt(txt.get(KEY_SECURE_PORT)));
            }
        } catch (NumberFormatException e) {
            Log.warning(TAG, "Bad TXT record " + txt, e);
            return null;
        }
        if (StringUtil.isEmpty(device.getUuid())) {
            return null;
        }
        device.putToRoutes(routeId, route);
        return device;
    }

    /**
     * @return the service of the record, with the access level and version of its TXT pairs; null
     *         if they lack them
     */
    public static Description populateService(Map<String, String> txt, AndroidMdnsRecord record) {
        if (StringUtil.isEmpty(record.getSid())) {
            return null;
        }
        Description description = new Description();
        description.setSid(record.getSid());
        try {
            description.setAccessLevel(Integer.parseInt(txt.get(KEY_ACCESS_LEVEL)));
            description.setVersion(Short.parseShort(txt.get(KEY_VERSION)));
        } catch (NumberFormatException e) {
            Log.warning(TAG, "Bad TXT record " + txt, e);
            return null;
        }
        return description;
    }
}
