/*
 * Checks the state provider service end to end. The test fills the shared PubSubTracker directly
 * with one property and two subscribers on a "tv" publisher, then reads the tracker's view back
 * through a StateProvider client. One subscriber has expiration tracking stopped and is expected
 * among the invalid subscribers, but only when expired ones are asked for. The same client also
 * reports the local device's services. tearDown removes the "tv" properties because the tracker is
 * a singleton shared with other tests in the JVM.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.PubSubTrackerTest;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.state.DeviceServiceAccessibilityInfo;
import com.amazon.whisperlink.service.state.PropertySubscribers;
import com.amazon.whisperlink.service.state.StateProvider;
import com.amazon.whisperlink.service.state.WPENInfo;
import com.amazon.whisperlink.services.WPServerTest;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateProviderServiceTest {
    /**
     * Publisher device and service built with PubSubTrackerTest's helpers; they are also what
     * tearDown deregisters.
     */
    private final Device tv = PubSubTrackerTest.device("tv");
    private final Description publisher = PubSubTrackerTest.description("svc_act1");
    private Connection<StateProvider.Iface, StateProvider.Client> connection;

    @Before
    public void setUp() {
        WPServerTest.startPlatform();
        // Built in setUp after the platform starts, but connected only inside the test.
        connection = new Connection<StateProvider.Iface, StateProvider.Client>(
                WhisperLinkUtil.getStateProviderServiceDescription(), new StateProvider.Client.Factory());
    }

    @After
    public void tearDown() {
        connection.close();
        PubSubTracker.getSingletonInstance().deregisterAllProperties(tv, publisher, System.currentTimeMillis());
        PlatformCoreManager.stop();
    }

    @Test
    public void stateOverAConnection() throws Exception {
        PubSubTracker tracker = PubSubTracker.getSingletonInstance();
        tracker.registerProperties(tv, publisher, PubSubTrackerTest.props("vol", "5"));
        DeviceCallback live = PubSubTrackerTest.callback("phone");
        DeviceCallback expired = PubSubTrackerTest.callback("tablet");
        tracker.addSubscriber(tv, publisher, live, PubSubTrackerTest.infos("vol"));
        // addSubscriber returns the subscription whose id is passed on; after this call the test
        // expects the "tablet" callback among the invalid subscribers.
        tracker.stopTrackingExpiration(
                tracker.addSubscriber(tv, publisher, expired, PubSubTrackerTest.infos("vol")).subscriptionId);

        StateProvider.Iface client = connection.connect();
        // Runs once with expired subscribers included, then once with them left out.
        for (boolean withExpired : new boolean[] {true, false}) {
            WPENInfo info = null;
            // other tests in this JVM may have left publishers in the tracker
            for (WPENInfo each : client.getWPENInfo(withExpired)) {
                // Keeps the last entry whose publisher device is "tv"; if there is none, info
                // stays null and the next line fails with an exception.
                info = "tv".equals(each.publisherDevice.uuid) ? each : info;
            }
            assertEquals("svc_act1", info.publisherProps.get(0).publisher.sid);
            for (PropertySubscribers subscribers : info.publisherProps.get(0).propertySubcribers) {
                if ("vol".equals(subscribers.property.key)) {
                    assertEquals("5", subscribers.property.value);
                    assertEquals(Arrays.asList(live), subscribers.validSubscribers);
                    // Without expired subscribers, the invalid list is expected to be null rather
                    // than empty.
                    assertEquals(withExpired ? Arrays.asList(expired) : null, subscribers.invalidSubscribers);
                }
            }
        }

        // Only one device is expected, the local one, at its current authorization level, with the
        // state provider among its accessible services and no inaccessible ones.
        List<DeviceServiceAccessibilityInfo> devices = client.getDeviceServicesInfo(true);
        assertEquals(1, devices.size());
        DeviceServiceAccessibilityInfo local = devices.get(0);
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), local.device.uuid);
        assertEquals(WhisperLinkUtil.getCurrentAuthorizationLevelForDevice(local.device), local.accessLevel);
        assertTrue(local.accessibleServices.contains(WhisperLinkUtil.getStateProviderServiceDescription()));
        assertTrue(local.inaccessibleServices.isEmpty());
    }
}
