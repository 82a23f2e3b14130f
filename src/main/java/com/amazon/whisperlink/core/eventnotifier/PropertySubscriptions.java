/*
 * Keeps a private copy of one property and the subscribers to it, and answers which of their
 * callbacks a notifier should reach. The expiry checks go through a SubsExpirationTracker, using
 * the caller's time plus a grace wait. The policy checks go through each subscriber's record of
 * the last value and time it was told. The expected order is: setValue, then
 * getNotifiableSubscribers, then updatePropertyMetadata with the callbacks actually reached, so
 * the next admits check compares against what was sent.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A property of a publisher on a device, with its subscribers. */
public class PropertySubscriptions {
    private final Property property;
    private boolean extended;
    /**
     * No duplicate check is made on add, so one callback can sit here under several subscription
     * ids.
     */
    private final List<PropertySubscriber> subscribers = new ArrayList<PropertySubscriber>();

    public PropertySubscriptions(Property property, boolean extended) {
        // Own copy: the publisher's list and the observers' holders keep their values
        this.property = new Property(property);
        this.extended = extended;
    }

    public Property getProperty() {
        return property;
    }

    public boolean isPropertyExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setValue(String value) {
        // Only the copy changes; updatePropertyMetadata records this field, so set it before
        // recording a notification.
        property.value = value;
    }

    void addSubscriber(PropertySubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void removeSubscriberWithId(String subscriptionId) {
        // Drops every entry with the id, not just the first.
        for (Iterator<PropertySubscriber> it = subscribers.iterator(); it.hasNext();) {
            if (it.next().getSubscriptionId().equals(subscriptionId)) {
                it.remove();
            }
        }
    }

    public List<DeviceCallback> getLiveSubscribers(SubsExpirationTracker tracker, long currentTime, long wait) {
        return getSubscribers(tracker, currentTime, wait, false);
    }

    public List<DeviceCallback> getExpiredSubscribers(SubsExpirationTracker tracker, long currentTime, long wait) {
        return getSubscribers(tracker, currentTime, wait, true);
    }

    private List<DeviceCallback> getSubscribers(SubsExpirationTracker tracker, long currentTime, long wait,
            boolean expired) {
        List<DeviceCallback> callbacks = new ArrayList<DeviceCallback>();
        for (PropertySubscriber subscriber : subscribers) {
            // An id the tracker does not know counts as expired. For example, with a start of
            // 1000, a duration of 500 and a wait of 100, the subscription is live at 1600 and
            // expired at 1601.
            if (tracker.isExpired(subscriber.getSubscriptionId(), currentTime, wait) == expired) {
                callbacks.add(subscriber.getCallback());
            }
        }
        return callbacks;
    }

    /** Live subscribers whose policy lets them be told of the changed property now. */
    public List<DeviceCallback> getNotifiableSubscribers(Property changed, SubsExpirationTracker tracker,
            long currentTime, long wait) {
        List<DeviceCallback> callbacks = new ArrayList<DeviceCallback>();
        for (PropertySubscriber subscriber : subscribers) {
            if (!tracker.isExpired(subscriber.getSubscriptionId(), currentTime, wait)
                    && subscriber.admits(changed.value, currentTime)) {
                callbacks.add(subscriber.getCallback());
            }
        }
        return callbacks;
    }

    /** Records that the given callbacks were told of the current value. */
    public void updatePropertyMetadata(List<DeviceCallback> notified, long currentTime) {
        for (PropertySubscriber subscriber : subscribers) {
            // The match uses equals on the callback, so a callback shared by several subscribers
            // updates each of them.
            if (notified.contains(subscriber.getCallback())) {
                subscriber.notified(property.value, currentTime);
            }
        }
    }

    /** Whether the callback subscribes to this property and its policy admits the value. */
    public boolean confirmNotification(DeviceCallback callback, String value) {
        for (PropertySubscriber subscriber : subscribers) {
            // Uses the wall clock, not a caller's time, and returns true on the first subscriber
            // with this callback whose policy admits the value.
            if (subscriber.getCallback().equals(callback)
                    && subscriber.admits(value, System.currentTimeMillis())) {
                return true;
            }
        }
        return false;
    }
}
