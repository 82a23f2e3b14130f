/*
 * Runs the activity registrar and provider services on a live platform under Robolectric, with
 * Subscriber hosted on its own server so that its DeviceCallback can be passed to subscribe,
 * search and renew calls. Each callback the platform makes becomes a line in Subscriber's queue.
 * Each test asserts on those lines in the order they must arrive, using next() to wait for one and
 * a short poll that returns null to show that nothing came. setUp starts the platform, the server
 * and the registrar connection before each test. tearDown stops them and empties the ActivityStore
 * singleton.
 */
package com.amazon.whisperlink.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.SettingsAccountInfoProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.ActivityRegistrarSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The activity services on the running platform, with a subscriber hosting its
 * ActivityProviderCallback as a callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest {

    /** Records each callback as a line. */
    public static class Subscriber extends DefaultCallback implements ActivityProviderCallback.Iface {
        /**
         * Unbounded and thread-safe, because callbacks arrive on server threads while the test
         * thread reads them. A line stays queued until next() or a poll takes it, so an event a
         * test does not consume would be read by that test's next assertion.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void activityAdded(Device source, WPActivity activity) {
            // An activity with no published properties prints them as [], which gives lines such
            // as "added a1 PUBLIC []".
            events.add("added " + activity.key.activityId + " " + activity.accessLevel + " " + activity.properties);
        }

        public void activityRemoved(Device source, BasicActivityKey key) {
            events.add("removed " + key.activityId);
        }

        /**
         * A single changed property arrives here and several at once arrive through
         * propertiesChanged; the tests tell them apart by the "property" and "properties"
         * prefixes.
         */
        public void propertyChanged(Device source, BasicActivityKey key, Property property) {
            events.add("property " + key.activityId + " " + property);
        }

        public void propertiesChanged(Device source, BasicActivityKey key, List<Property> properties) {
            events.add("properties " + key.activityId + " " + properties);
        }

        /**
         * The extended changes and activityDevicesModified record nothing, so no test can wait on
         * them and they never add lines between the ones a test expects.
         */
        public void extendedPropertyChanged(Device source, BasicActivityKey key, Property property,
                DeviceCallback data) {
        }

        public void extendedPropertiesChanged(Device source, BasicActivityKey key, List<Property> properties,
                DeviceCallback data) {
        }

        public void activityAccessLevelChanged(Device source, BasicActivityKey key, ActivityAccessLevel level,
                Device modifier) {
            events.add("level " + key.activityId + " " + level);
        }

        public void activityDevicesModified(Device source, BasicActivityKey key, List<Device> devices) {
        }

        public void activitiesFound(Device source, List<WPActivity> activities) {
            // The first word after "found" says whether the source is this device, so a local
            // provider with one activity gives "found true a1".
            StringBuilder found = new StringBuilder("found " + WhisperLinkUtil.isLocalDevice(source));
            for (WPActivity activity : activities) {
                found.append(" ").append(activity.key.activityId);
            }
            events.add(found.toString());
        }

        /**
         * Serves this object's own methods as the ActivityProviderCallback processor, so platform
         * calls to the hosted callback land in the queue.
         */
        public TProcessor createProcessor() {
            return new ActivityProviderCallback.Processor<ActivityProviderCallback.Iface>(this);
        }

        public Object getProcessorImpl() {
            return this;
        }

        /**
         * Waits up to ten seconds and returns null on timeout, so a missing event fails the
         * following assertEquals instead of hanging the test.
         */
        public String next() throws InterruptedException {
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    private Subscriber subscriber;
    private WPServer server;
    private DeviceCallback callback;
    private Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client> connection;
    private ActivityRegistrar.Iface registrar;
    private Device local;

    @Before
    public void setUp() throws TException {
        WPServerTest.startPlatform();
        subscriber = new Subscriber();
        server = WhisperLinkUtil.createDefaultServer(new WPProcessor[] { subscriber });
        server.start();
        // Read after server.start(), so the callback refers to the subscriber as hosted by this
        // running server.
        callback = subscriber.getRegisteredCallback();
        connection = new Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client>(
                ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription(),
                new ActivityRegistrar.Client.Factory());
        registrar = connection.connect();
        local = WhisperLinkUtil.getLocalDevice(false);
    }

    @After
    public void tearDown() {
        connection.close();
        server.stop();
        PlatformCoreManager.stop();
        // ActivityStore is a singleton that outlives the platform stop within this JVM, so its
        // device activities, devices and private-mode flag are reset here. Without the reset, an
        // activity or private mode left by one test would change what the next test's subscriber
        // hears.
        ActivityStore store = ActivityStore.getSingletonInstance();
        store.deviceActivityStore.clear();
        store.deviceStore.clear();
        store.isInPrivateMode = false;
    }

    private static WPActivity activity(String id, ActivityAccessLevel level) {
        // Every test activity lives under service test.svc. The tests that register publisher
        // properties pass that same service and id to getWPENId, and those properties then show up
        // on the activity.
        return new WPActivity(new BasicActivityKey("test.svc", id), "video", level);
    }

    /**
     * A device that differs from this one by its uuid "other" and carries the local inet route, so
     * one process can act both as the device holding an activity and as another device viewing or
     * changing it.
     */
    private static Device otherDevice() {
        Device other = new Device();
        other.setUuid("other");
        other.putToRoutes("inet", WhisperLinkUtil.getLocalDevice(true).getRoutes().get("inet"));
        return other;
    }

    private ActivityProvider.Iface provider(Connection<ActivityProvider.Iface, ActivityProvider.Client> conn)
            throws TException {
        return conn.connect();
    }

    private static Connection<ActivityProvider.Iface, ActivityProvider.Client> providerConnection() {
        return new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                ActivityProviderService.getActivityProviderServiceDescription(),
                        new ActivityProvider.Client.Factory());
    }

    @Test
    public void subscriberHearsActivitiesAddedRemovedAndChanged() throws Exception {
        ActivityRegistrarSubscription subscription = registrar.subscribeToChanges(callback);
        assertEquals(SubscriptionCode.SUCCESS, subscription.code);
        // The subscription lease is positive and at most 600000 ms, which is ten minutes.
        assertTrue(subscription.expirationTimeInMillis > 0 && subscription.expirationTimeInMillis <= 600000);

        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        // No publisher has registered properties for a1 in this test, so the property list is
        // empty.
        assertEquals("added a1 PUBLIC []", subscriber.next());
        // A null first argument is accepted here and the subscriber still hears the new level.
        assertEquals(AccessLevelChangeCode.SUCCESS, registrar.changeActivityAccessLevel(null, local,
                new BasicActivityKey("test.svc", "a1"), ActivityAccessLevel.PRIVATE));
        assertEquals("level a1 PRIVATE", subscriber.next());
        registrar.deregisterActivity(local, new BasicActivityKey("test.svc", "a1"));
        assertEquals("removed a1", subscriber.next());
    }

    @Test
    public void searchDeliversTheActivitiesFound() throws Exception {
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        // The search returns the provider devices at once and delivers their activities separately
        // through activitiesFound on the callback.
        List<Device> providers = registrar.searchActivities(callback);
        assertEquals(1, providers.size());
        assertTrue(WhisperLinkUtil.isLocalDevice(providers.get(0)));
        assertEquals("found true a1", subscriber.next());
    }

    @Test
    public void providerAddedToTheRegistrarSendsItsActivities() throws Exception {
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(callback).code);
        // With a1 registered and the subscription made, announcing the activity provider service
        // on the local device makes the platform send that provider's activities to the subscriber
        // as a found line.
        PlatformCoreManager.getPlatform().getRegistrar().serviceAdded(WhisperLinkUtil.getLocalDevice(true),
                ActivityProviderService.getActivityProviderServiceDescription());
        assertEquals("found true a1", subscriber.next());
    }

    @Test
    public void publishedPropertiesReachTheSubscriber() throws Exception {
        Description publisher = new Description();
        // The publisher sid is built from the same service and id as activity a1, which ties the
        // publisher's properties to that activity.
        publisher.setSid(WhisperLinkUtil.getWPENId("test.svc", "a1"));
        PubSubTracker tracker = PubSubTracker.getSingletonInstance();
        tracker.registerProperties(local, publisher, Arrays.asList(new Property("volume", "5"),
                new Property("title", "x")));
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        // Subscribing after registering means no added line is queued, so the first line is the
        // property change.
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(callback).code);
        tracker.publisherPropertiesChanged(local, publisher, Arrays.asList(new Property("volume", "6")));
        // The expected text is built from Property itself, so the test does not depend on
        // Property's string format.
        assertEquals("property a1 " + new Property("volume", "6"), subscriber.next());
        // Two properties changed in one call arrive together as one propertiesChanged line, in the
        // order they were given.
        tracker.publisherPropertiesChanged(local, publisher,
                Arrays.asList(new Property("volume", "7"), new Property("title", "y")));
        assertEquals("properties a1 " + Arrays.asList(new Property("volume", "7"), new Property("title", "y")),
                subscriber.next());
    }

    @Test
    public void renewedSubscriptionLastsAndCancelledOneHearsNothing() throws Exception {
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(callback).code);
        // signing in gives this device an account hint: the renewal names a changed publisher
        PlatformCoreManager.getPlatform().getSettings().edit()
                .putString(SettingsAccountInfoProvider.SETTING_ACCOUNT_SECRET, "account").commit();
        ActivityRegistrarSubscription renewed = registrar.renewSubscriptions(callback);
        assertEquals(SubscriptionCode.SUCCESS, renewed.code);
        assertTrue(renewed.expirationTimeInMillis > 0);
        // Renewing a second time in a row also succeeds.
        assertEquals(SubscriptionCode.SUCCESS, registrar.renewSubscriptions(callback).code);
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        assertEquals("added a1 PUBLIC []", subscriber.next());

        // After cancelling, registering a2 gives no line within a second, and a renewal reports no
        // current subscriptions.
        registrar.cancelSubscriptions(callback);
        registrar.registerActivity(local, activity("a2", ActivityAccessLevel.PUBLIC));
        assertNull(subscriber.events.poll(1, TimeUnit.SECONDS));
        assertEquals(SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS,
                registrar.renewSubscriptions(callback).code);
    }

    @Test
    public void privateModeHidesActivitiesFromOtherDevices() throws Exception {
        Description publisher = new Description();
        publisher.setSid(WhisperLinkUtil.getWPENId("test.svc", "a1"));
        PubSubTracker.getSingletonInstance().registerProperties(local, publisher,
                Arrays.asList(new Property("volume", "5")));
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        // Subscribed after registering, so the first line the subscriber hears is the one caused
        // by private mode.
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(callback).code);
        ActivityStore store = ActivityStore.getSingletonInstance();
        Device other = otherDevice();

        ActivityPrivacyManager privacy = PlatformManager.getPlatformManager().getFeature(ActivityPrivacyManager.class);
        // Turning private mode on reaches the subscriber as a1 going PRIVATE, and the other device
        // then gets an empty list of the local device's activities.
        privacy.setIsInPrivateMode(true);
        assertTrue(privacy.isInPrivateMode());
        assertEquals("level a1 PRIVATE", subscriber.next());
        assertTrue(store.getActivities(other).get(local).isEmpty());

        // Turning it off brings a1 back as added, now carrying the registered volume property, and
        // the other device sees it with that property.
        privacy.setIsInPrivateMode(false);
        assertEquals("added a1 PUBLIC [" + new Property("volume", "5") + "]", subscriber.next());
        WPActivity shown = store.getActivities(other).get(local).get(0);
        assertEquals(Arrays.asList(new Property("volume", "5")), shown.properties);
    }

    @Test
    public void visibilityFollowsTheAccessLevel() throws Exception {
        Description publisher = new Description();
        publisher.setSid(WhisperLinkUtil.getWPENId("test.svc", "a1"));
        PubSubTracker.getSingletonInstance().registerProperties(local, publisher,
                Arrays.asList(new Property("volume", "5")));
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(callback).code);
        // Registered after subscribing, so the added line carries the property registered above.
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        String added = "added a1 PUBLIC [" + new Property("volume", "5") + "]";
        assertEquals(added, subscriber.next());
        BasicActivityKey key = new BasicActivityKey("test.svc", "a1");
        ActivityStore store = ActivityStore.getSingletonInstance();
        Device other = otherDevice();
        Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = providerConnection();
        try {
            ActivityProvider.Iface provider = provider(conn);
            // A PUBLIC activity is visible to the other device.
            assertTrue(store.isActivityVisible(other, local, key));
            // Another device makes it private: this one is told, then sees it no more.
            assertEquals(AccessLevelChangeCode.SUCCESS,
                    provider.changeActivityAccessLevel(other, key, ActivityAccessLevel.PRIVATE));
            assertEquals("level a1 PRIVATE", subscriber.next());
            // Once the other device has made a1 PRIVATE, a1 stays visible to that device but not
            // to the local device. Only the device that made it private may change it back: the
            // local device gets FAILURE_NO_PERMISSION_TO_MODIFY.
            assertTrue(store.isActivityVisible(other, local, key));
            assertFalse(store.isActivityVisible(local, local, key));
            assertEquals(AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY,
                    provider.changeActivityAccessLevel(local, key, ActivityAccessLevel.PUBLIC));
            // An unknown activity id gives FAILURE_ACTIVITY_NOT_PRESENT.
            assertEquals(AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT,
                    provider.changeActivityAccessLevel(other, new BasicActivityKey("test.svc", "none"),
                            ActivityAccessLevel.PUBLIC));
            // Neither failed change produces a line.
            assertNull(subscriber.events.poll(500, TimeUnit.MILLISECONDS));
            // Made public again, it reaches this device's subscriber as added.
            assertEquals(AccessLevelChangeCode.SUCCESS,
                    provider.changeActivityAccessLevel(other, key, ActivityAccessLevel.PUBLIC));
            assertEquals(added, subscriber.next());
            // The local device can see the activity again.
            assertTrue(store.isActivityVisible(local, local, key));
        } finally {
            // Closed in finally, so a failed assertion does not leave the provider connection
            // open.
            conn.close();
        }
    }

    @Test
    public void unauthorizedCallbackDeviceGetsNoSubscription() throws Exception {
        // A callback that names the subscriber's callback service but claims to be on device
        // "other".
        DeviceCallback foreign = new DeviceCallback();
        foreign.setDevice(otherDevice());
        foreign.callbackService = callback.getCallbackService();
        // The registrar refuses this callback with a code, while the provider service throws a
        // TException.
        assertEquals(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS,
                registrar.subscribeToChanges(foreign).code);
        Connection<ActivityProvider.Iface, ActivityProvider.Client> conn = providerConnection();
        try {
            provider(conn).subscribeToChanges(foreign);
            fail("subscribed an unauthorized device");
        } catch (TException expected) {
        } finally {
            conn.close();
        }
        // After searching with the foreign callback and registering a1, the subscriber gets no
        // line within a second; neither a found line nor an added line reaches its callback
        // service.
        registrar.searchActivities(foreign);
        registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
        assertNull(subscriber.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void expiredSubscriptionHearsNothingUntilRenewed() throws Exception {
        // A separate subscription manager, started and stopped by this test, so that its expiry
        // can be forced.
        ActivitySubscriptionManager manager = new ActivitySubscriptionManager();
        manager.start();
        try {
            ActivityProviderSubscription subscription = manager.subscribeToChanges(callback);
            // expirationTracker is a private field, so it is reached by reflection to restart
            // tracking of the subscription.
            java.lang.reflect.Field field = ActivitySubscriptionManager.class.getDeclaredField("expirationTracker");
            field.setAccessible(true);
            ((com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker) field.get(manager)).startTracking(
                    subscription.subscriptionId, System.currentTimeMillis() - 600001, 600000);
            registrar.registerActivity(local, activity("a1", ActivityAccessLevel.PUBLIC));
            // The expired subscription hears nothing.
            assertNull(subscriber.events.poll(1, TimeUnit.SECONDS));

            // Renewing returns an equal subscription and lets a2 reach the subscriber again.
            assertEquals(subscription, manager.renewSubscription(subscription.subscriptionId));
            registrar.registerActivity(local, activity("a2", ActivityAccessLevel.PUBLIC));
            assertEquals("added a2 PUBLIC []", subscriber.next());
            manager.cancelSubscription(subscription.subscriptionId);
            // Once the subscription is cancelled, renewal returns null.
            assertNull(manager.renewSubscription(subscription.subscriptionId));
        } finally {
            // Stopped in finally, so it is stopped even when an assertion fails.
            manager.stop();
        }
    }
}
