package com.amazon.whisperplay.impl;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperplay.discovery.Filter.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Matches services against a filter in its string form (the Filter.Key names as keys, channels as
 * a comma list of channel ids). Used by the discovering app and the platform alike.
 */
public class FilterMatcher {
    private final Map<String, String> filter;

    public FilterMatcher(Map<String, String> filter) {
        this.filter = filter;
    }

    /**
     * A filter with a proximity or a radius is a search that ends after a while.
     */
    public boolean isTimedSearch() {
        return filter.containsKey(Key.PROXIMITY.toString()) || filter.containsKey(Key.RADIUS_VALUE.toString());
    }

    /**
     * @return the ids of the device's channels the service is found on, or null when the service
     *         does not match. A service that is not advertised matches on its own device only.
     */
    public List<String> match(Device requester, Device device, Description service) {
        boolean sameDevice = requester != null && StringUtil.sameString(requester.getUuid(), device.getUuid());
        String sid = filter.get(Key.SERVICE_ID.toString());
        if (sid != null && !sid.equals(service.getSid())) {
            return null;
        }
        if (!sameDevice && service.getAccessLevel() != AccessLevel.ALL.getValue()) {
            return null;
        }
        if (!sameDevice && Boolean.parseBoolean(filter.get(Key.SAME_ACCOUNT.toString()))
                && (requester == null || StringUtil.isEmpty(device.getAccountHint())
                        || !StringUtil.sameString(requester.getAccountHint(), device.getAccountHint()))) {
            return null;
        }

        List<String> channels = new ArrayList<String>();
        if (device.getRoutes() != null) {
            channels.addAll(device.getRoutes().keySet());
        }
        String wanted = filter.get(Key.CHANNELS.toString());
        if (!StringUtil.isEmpty(wanted)) {
            channels.retainAll(Arrays.asList(wanted.split(",")));
            if (channels.isEmpty() && !sameDevice) {
                return null;
            }
        }
        return channels;
    }
}
