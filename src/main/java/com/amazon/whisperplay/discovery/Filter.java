package com.amazon.whisperplay.discovery;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What a discovery listener looks for. A filter with a proximity or a radius is a timed search,
 * which ends in refreshComplete; any other filter is followed continuously.
 */
public class Filter {

    public enum Key {
        SERVICE_ID,
        PROXIMITY,
        RADIUS_VALUE,
        CHANNELS,
        SAME_ACCOUNT
    }

    public enum Proximity {
        NEAR,
        FAR
    }

    public enum Channel {
        LOCAL_NETWORK,
        CLOUD,
        WIFI_DIRECT,
        DIAL,
        BLUETOOTH
    }

    private final Map<Key, Object> filterMap = new EnumMap<Key, Object>(Key.class);

    /**
     * @param serviceId
     *            the service to find, or null for any
     */
    public Filter(String serviceId) {
        if (serviceId != null) {
            filterMap.put(Key.SERVICE_ID, serviceId);
        }
    }

    public Filter proximity(Proximity proximity) {
        filterMap.put(Key.PROXIMITY, proximity);
        return this;
    }

    public Filter radius(String radius) {
        filterMap.put(Key.RADIUS_VALUE, radius);
        return this;
    }

    public Filter channels(List<Channel> channels) {
        filterMap.put(Key.CHANNELS, channels);
        return this;
    }

    public Filter sameAccount(boolean sameAccount) {
        filterMap.put(Key.SAME_ACCOUNT, sameAccount);
        return this;
    }

    public Map<Key, Object> getFilterMap() {
        return filterMap;
    }
}
