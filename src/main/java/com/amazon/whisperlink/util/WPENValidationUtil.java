/*
 * Boolean checks of the parameters given to the event notifier, none of which throws: each returns
 * false for null input, and most also return false when the identifying string (uuid, sid or key)
 * is empty, as judged by StringUtil.isEmpty.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;

import java.util.List;

/** Checks of the parameters given to the event notifier (WPEN). */
public class WPENValidationUtil {

    public static boolean isCallbackValid(DeviceCallback callback) {
        // Only presence is checked here; the device's uuid and the service's sid may still be
        // empty.
        return callback != null && callback.device != null && callback.callbackService != null;
    }

    public static boolean isDeviceValid(Device device) {
        return device != null && !StringUtil.isEmpty(device.uuid);
    }

    public static boolean isPublisherValid(Description publisher) {
        return publisher != null && !StringUtil.isEmpty(publisher.sid);
    }

    public static boolean isPropertyValid(Property property) {
        return property != null && !StringUtil.isEmpty(property.key);
    }

    /**
     * A null or empty list is invalid, and one bad entry rejects the whole list, so [k1, null]
     * gives false.
     */
    public static boolean arePropertiesValid(List<Property> properties) {
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        for (Property property : properties) {
            if (!isPropertyValid(property)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as arePropertiesValid, applied to the keys of the subscription info.
     */
    public static boolean arePropertiesInfoValid(List<PropertySubscriptionInfo> propertiesInfo) {
        if (propertiesInfo == null || propertiesInfo.isEmpty()) {
            return false;
        }
        for (PropertySubscriptionInfo info : propertiesInfo) {
            if (info == null || StringUtil.isEmpty(info.key)) {
                return false;
            }
        }
        return true;
    }
}
