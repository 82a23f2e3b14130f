package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.NotificationPolicy;
import com.amazon.whisperlink.service.event.PolicyType;
import com.amazon.whisperlink.util.StringUtil;

/** One subscription of a callback to one property, with its policy and what it was last told. */
class PropertySubscriber {
    private final DeviceCallback callback;
    private final NotificationPolicy policy;
    private final String subscriptionId;
    private long lastNotifiedTime = -1;
    private String lastNotifiedValue;

    PropertySubscriber(DeviceCallback callback, NotificationPolicy policy, String subscriptionId) {
        this.callback = callback;
        this.policy = policy;
        this.subscriptionId = subscriptionId;
    }

    DeviceCallback getCallback() {
        return callback;
    }

    String getSubscriptionId() {
        return subscriptionId;
    }

    /** Whether the policy lets this subscriber be told of the value at the given time. */
    boolean admits(String value, long currentTime) {
        if (policy == null || policy.policyType == null || lastNotifiedTime < 0) {
            return true;
        }
        if (policy.policyType == PolicyType.TIME_INTERVAL) {
            return currentTime - lastNotifiedTime >= policy.policyValue;
        }
        return !StringUtil.sameString(value, lastNotifiedValue);
    }

    void notified(String value, long currentTime) {
        lastNotifiedTime = currentTime;
        lastNotifiedValue = value;
    }
}
