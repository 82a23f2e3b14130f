/*
 * Unit tests of PubSubTracker, which stores published properties per device and publisher and the
 * subscriptions to them. Each test gets a fresh tracker with a 60000 ms subscription time and an
 * observer that records every PropertiesHolder announced on a change. Tests register properties,
 * add subscribers by key or by the ALL key, change properties, and ask which callbacks to notify
 * at a given time. They cover expiry, renewal, cancel, deregistration and invalid input. The last
 * test instead starts the platform and uses the singleton tracker's expiration tracker, showing a
 * time-change broadcast reaching it.
 */
package com.amazon.whisperlink.core.eventnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.event.SubscriptionResultReason;
import com.amazon.whisperlink.services.WPServerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PubSubTrackerTest {
    /**
     * Key that subscribes to every property of a publisher, including ones registered after the
     * subscription.
     */
    static final String ALL = "com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES";
    /**
     * Added to the 60000 ms in the expiry checks: a subscription started at T is treated as
     * notifiable up to T + 60000 + WAIT.
     */
    static final long WAIT = PubSubTracker.DEFAULT_EXPIRATION_TIME_IN_MILLIS;

    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty tracker.
     */
    private final PubSubTracker tracker = new PubSubTracker(60000);
    private final Device device = device("tv");
    private final Description publisher = description("svc_act1");
    private final DeviceCallback callback = callback("phone");
    private final List<PropertiesHolder> observed = new ArrayList<PropertiesHolder>();

    /**
     * Minimal fixtures: only the uuid or sid is set.
     */
    public static Device device(String uuid) {
        Device device = new Device();
        device.uuid = uuid;
        return device;
    }

    public static Description description(String sid) {
        Description description = new Description();
        description.sid = sid;
        return description;
    }

    /**
     * A callback from device uuid with callback service cb; the tests use callbacks as map keys
     * and compare them by equality.
     */
    public static DeviceCallback callback(String uuid) {
        DeviceCallback callback = new DeviceCallback();
        callback.device = device(uuid);
        callback.callbackService = description("cb");
        return callback;
    }

    /**
     * Takes alternating keys and values, so props("vol", "6", "mute", "1") gives two properties;
     * an odd count fails on the missing value.
     */
    public static List<Property> props(String... keysAndValues) {
        List<Property> props = new ArrayList<Property>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.add(new Property(keysAndValues[i], keysAndValues[i + 1]));
        }
        return props;
    }

    public static List<PropertySubscriptionInfo> infos(String key) {
        // One subscription to a single key, with null as the second field.
        return Collections.singletonList(new PropertySubscriptionInfo(key, null));
    }

    @Before
    public void setUp() {
        // Records what the tracker announces, so tests can check whether a change was announced.
        tracker.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                observed.add((PropertiesHolder) data);
            }
        });
    }

    /**
     * Queries the fixed device and publisher at a chosen time.
     */
    private Map<DeviceCallback, PropertiesList> notifiable(List<Property> changed, long now) {
        return tracker.getNotifiableSubscribers(device, publisher, changed, now);
    }

    @Test
    public void publishAndSubscribe() {
        assertEquals(ResultCode.SUCCESSFUL, tracker.registerProperties(device, publisher, props("vol", "5")));
        SubscriptionReply reply = tracker.addSubscriber(device, publisher, callback, infos("vol"));
        // The first subscriber on a fresh tracker gets id "2".
        assertEquals("2", reply.subscriptionId);
        assertEquals(60000, reply.expirationTimeInMillis);
        assertEquals(SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED, reply.result);
        // The reply returns the current values of the subscribed keys.
        assertEquals(props("vol", "5"), reply.subscribedProperties);

        observed.clear();
        // A change to a registered property updates the stored value and is announced once in a
        // non-extended holder.
        assertEquals(ResultCode.SUCCESSFUL, tracker.publisherPropertiesChanged(device, publisher, props("vol", "6")));
        assertEquals(1, observed.size());
        assertFalse(observed.get(0).isExtended());
        assertEquals(props("vol", "6"), observed.get(0).getProperties());
        assertEquals(props("vol", "6"), tracker.getPropertiesForPublisher(device, "svc_act1"));
        long now = System.currentTimeMillis();
        // The subscriber is notifiable with the changed properties, keyed by its callback.
        Map<DeviceCallback, PropertiesList> toNotify = notifiable(props("vol", "6"), now);
        assertEquals(Collections.singleton(callback), toNotify.keySet());
        assertEquals(props("vol", "6"), toNotify.get(callback).getProperties());

        // Renewing a live subscription keeps it notifiable. After cancel, renewal finds nothing
        // and replies NO_PROPERTIES_SUBSCRIBED.
        assertEquals(SubscriptionResult.RENEWED, tracker.renewSubscription(reply.subscriptionId).result);
        assertEquals(1, notifiable(props("vol", "7"), now).size());
        tracker.cancelSubscription(device, reply.subscriptionId);
        assertTrue(notifiable(props("vol", "7"), now).isEmpty());
        assertEquals(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED, tracker.renewSubscription(reply.subscriptionId).result);

        tracker.addSubscriber(device, publisher, callback, infos("vol"));
        // Deregistering the publisher returns its subscribed callbacks and empties the store, so
        // later changes fail as not registered.
        assertEquals(Arrays.asList(callback), tracker.deregisterAllProperties(device, publisher, now));
        assertTrue(tracker.getDevicePublisherStore().isEmpty());
        assertEquals(ResultCode.UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED,
                tracker.publisherPropertiesChanged(device, publisher, props("vol", "8")));
    }

    @Test
    public void subscriptionExpiresUnlessRenewed() throws Exception {
        tracker.registerProperties(device, publisher, props("vol", "5"));
        // The subscription starts at some T between before and after, with expiry E = T + 60000 +
        // WAIT. So it must be notifiable at before + 60000 + WAIT ≤ E and gone at after + 60000 +
        // WAIT + 1 > E.
        long before = System.currentTimeMillis();
        String id = tracker.addSubscriber(device, publisher, callback, infos("vol")).subscriptionId;
        long after = System.currentTimeMillis();
        assertEquals(1, notifiable(props("vol", "6"), before + 60000 + WAIT).size());
        assertTrue(notifiable(props("vol", "6"), after + 60000 + WAIT + 1).isEmpty());

        // The sleep puts the renewal at R ≥ after + 20. The new expiry R + 60000 + WAIT then lies
        // beyond after + 60000 + WAIT + 1, so the subscriber is notifiable again.
        Thread.sleep(20);
        tracker.renewSubscription(id);
        assertEquals(1, notifiable(props("vol", "6"), after + 60000 + WAIT + 1).size());
    }

    @Test
    public void invalidParameters() {
        ResultCode invalid = ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
        // Registration is rejected, and nothing stored, for a null device, an empty uuid, a null
        // sid, no properties or an empty key.
        assertEquals(invalid, tracker.registerProperties(null, publisher, props("vol", "5")));
        assertEquals(invalid, tracker.registerProperties(device(""), publisher, props("vol", "5")));
        assertEquals(invalid, tracker.registerProperties(device, description(null), props("vol", "5")));
        assertEquals(invalid, tracker.registerProperties(device, publisher, props()));
        assertEquals(invalid, tracker.registerProperties(device, publisher, props("", "5")));
        assertTrue(tracker.getDevicePublisherStore().isEmpty());

        DeviceCallback noDevice = callback("phone");
        noDevice.device = null;
        // A callback without a device and an empty key list are both rejected with INVALID_PARAMS.
        for (SubscriptionReply reply : Arrays.asList(
                tracker.addSubscriber(device, publisher, noDevice, infos("vol")),
                tracker.addSubscriber(device, publisher, callback, new ArrayList<PropertySubscriptionInfo>()))) {
            assertEquals(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED, reply.result);
            assertEquals(SubscriptionResultReason.INVALID_PARAMS, reply.reason);
        }

        tracker.registerProperties(device, publisher, props("vol", "5"));
        // One empty key rejects the whole change, so the valid vol change is not applied either.
        assertEquals(invalid, tracker.publisherPropertiesChanged(device, publisher, props("vol", "6", "", "1")));
        assertEquals(props("vol", "5"), tracker.getPropertiesForPublisher(device, "svc_act1"));
    }

    @Test
    public void publisherOrPropertyNotRegistered() {
        assertEquals(ResultCode.UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED,
                tracker.publisherPropertiesChanged(device, publisher, props("vol", "6")));
        tracker.registerProperties(device, publisher, props("vol", "5"));
        observed.clear();
        // An unknown key rejects the whole change: vol stays 5 and no observer hears of it.
        assertEquals(ResultCode.UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED,
                tracker.publisherPropertiesChanged(device, publisher, props("vol", "6", "mute", "1")));
        assertTrue(observed.isEmpty());
        assertEquals(props("vol", "5"), tracker.getPropertiesForPublisher(device, "svc_act1"));
        // An unregistered sid on a known device gives null, not an empty list.
        assertNull(tracker.getPropertiesForPublisher(device, "other"));
    }

    @Test
    public void subscribeToAllProperties() {
        // Before the publisher registers: told of every property it registers later
        tracker.addSubscriber(device, publisher, callback, infos(ALL));
        // Registering after an ALL subscription makes the callback notifiable for the new
        // property.
        tracker.registerProperties(device, publisher, props("vol", "5"));
        assertEquals(props("vol", "5"), tracker.getPropertiesForPublisher(device, "svc_act1"));
        long now = System.currentTimeMillis();
        assertEquals(props("vol", "6"), notifiable(props("vol", "6"), now).get(callback).getProperties());

        // After: subscribed to each property it has
        Description other = description("svc_act2");
        tracker.registerProperties(device, other, props("vol", "1", "mute", "0"));
        DeviceCallback second = callback("tablet");
        // ALL on a publisher that already has vol and mute subscribes both; a change to one
        // notifies only that one.
        SubscriptionReply reply = tracker.addSubscriber(device, other, second, infos(ALL));
        assertEquals(SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED, reply.result);
        assertEquals(2, reply.subscribedProperties.size());
        assertEquals(props("mute", "1"), tracker.getNotifiableSubscribers(device, other, props("mute", "1"), now)
                .get(second).getProperties());
    }

    @Test
    public void clockSetReachesTheTrackerThroughThePlatform() {
        // Uses the platform's singleton tracker rather than the fixture, since the broadcast
        // reaches the tracker through the started platform.
        WPServerTest.startPlatform();
        try {
            SubsExpirationTracker expirations = PubSubTracker.getSingletonInstance().getExpirationTracker();
            long now = System.currentTimeMillis();
            // Started "an hour ago" by a clock that has since been set an hour ahead
            expirations.startTracking("clock", now - 3600000, 60000);
            assertTrue(expirations.isExpired("clock", now, 0));
            // Delivering ACTION_TIME_CHANGED on the main looper must clear that expiry, checked at
            // a fresh current time.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertFalse(expirations.isExpired("clock", System.currentTimeMillis(), 0));
            // Leaves no entry from this test in the singleton; finally stops the platform even if
            // an assertion fails.
            expirations.stopTracking("clock");
        } finally {
            PlatformCoreManager.stop();
        }
    }
}
