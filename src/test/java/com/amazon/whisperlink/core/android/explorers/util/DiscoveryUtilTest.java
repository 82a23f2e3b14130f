/*
 * Checks DiscoveryUtil.diffServices, which compares a device's old and new service lists and
 * reports the differences to a DescriptionProvider. The anonymous provider records only
 * serviceFound and serviceLost calls as text, tagged with the explorer's identifier. So the
 * expected strings show which events fire and in what order.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.core.android.explorers.JmdnsExplorer;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryUtilTest {

    private static Description service(String sid) {
        // Descriptions that differ only in sid.
        return new Description(sid, null, AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    @Test
    public void servicesLostAndFoundBetweenTwoListsReachTheProvider() {
        final List<String> events = new ArrayList<String>();
        DescriptionProvider provider = new DescriptionProvider() {
            public DiscoveryStore getDiscoveryStore() {
                return null;
            }

            public void deviceFound(Explorer explorer, Device device) {
            }

            public void deviceLost(Explorer explorer, Device device) {
            }

            public void serviceFound(Explorer explorer, Description description, Device device) {
                events.add("found " + description.getSid() + " " + device.getUuid() + " " + explorer.getExplorerIdentifier());
            }

            public void serviceLost(Explorer explorer, Description description, Device device) {
                events.add("lost " + description.getSid() + " " + device.getUuid() + " " + explorer.getExplorerIdentifier());
            }

            public void searchComplete(Explorer explorer) {
            }
        };
        // A real JmdnsExplorer supplies the identifier, which appears as mdns in the events.
        Explorer explorer = new JmdnsExplorer(RuntimeEnvironment.getApplication());
        Device device = new Device();
        device.setUuid("b");

        // s.one, only in the old list, is lost. s.two, in both lists, is still reported found, and
        // s.three is found. The expected order puts the lost event before the found ones.
        DiscoveryUtil.diffServices(provider, explorer, device, Arrays.asList(service("s.one"), service("s.two")),
                Arrays.asList(service("s.two"), service("s.three")));
        assertEquals("[lost s.one b mdns, found s.two b mdns, found s.three b mdns]", events.toString());

        events.clear();
        // A null old list makes every new service found; a null new list makes every old one lost.
        DiscoveryUtil.diffServices(provider, explorer, device, null, Arrays.asList(service("s.one")));
        DiscoveryUtil.diffServices(provider, explorer, device, Arrays.asList(service("s.one")), null);
        assertEquals("[found s.one b mdns, lost s.one b mdns]", events.toString());
    }
}
