/*
 * Checks ServiceEndpointDiff on two snapshots. The expected results key endpoints by device uuid
 * and service sid: one only in the new list is added, one only in the old list is removed, and one
 * in both with a new version is changed.
 */
package com.amazon.whisperplay;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceEndpointDiffTest {

    /**
     * Equal arguments must build equal endpoints, because each assertion compares against freshly
     * built ones.
     */
    private static ServiceEndpoint endpoint(String uuid, String sid, int version) {
        Device device = new Device();
        device.uuid = uuid;
        device.friendlyName = "Device " + uuid;
        Description description = new Description();
        description.sid = sid;
        description.version = (short) version;
        return new ServiceEndpointImpl.Builder().fromDevice(device).fromDescription(description).build();
    }

    @Test
    public void snapshotsGiveAddedRemovedAndChanged() {
        List<ServiceEndpoint> old = Arrays.asList(endpoint("d1", "s1", 1), endpoint("d1", "s2", 1), endpoint("d2", "s1", 1));
        // d1/s1 is unchanged and so appears in no list, while d1/s2 moves from version 1 to 2.
        List<ServiceEndpoint> now = Arrays.asList(endpoint("d1", "s1", 1), endpoint("d1", "s2", 2), endpoint("d3", "s1", 1));

        ServiceEndpointDiff diff = new ServiceEndpointDiff(old, now);
        assertEquals(Collections.singletonList(endpoint("d3", "s1", 1)), diff.getAdded());
        assertEquals(Collections.singletonList(endpoint("d2", "s1", 1)), diff.getRemoved());
        assertEquals(Collections.singletonList(endpoint("d1", "s2", 2)), diff.getChanged());
    }
}
