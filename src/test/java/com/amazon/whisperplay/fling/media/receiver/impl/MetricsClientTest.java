/*
 * Checks the counter that MetricsClient records for a device's make and model. Each call should
 * give one event with a single counter of 1.0, named from the program and the two values.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ExtendedInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetricsClientTest {

    private static Device device(String make, String model) {
        Device device = new Device();
        device.exInfo = new ExtendedInfo();
        device.exInfo.manufacturer = make;
        device.exInfo.model = model;
        return device;
    }

    @Test
    public void deviceTypeReachesMetricsAsOneCounter() {
        Context context = RuntimeEnvironment.getApplication();
        MetricsClient client = new MetricsClient(context, "amzn.fling");
        // Worked case: "Acme Corp" and "TV,2" should become "Acme_Corp" and "TV_2", so spaces and
        // commas turn into underscores. A null model becomes "Unknown".
        client.recordDeviceType(device("Acme Corp", "TV,2"));
        client.recordDeviceType(device("Acme", null));

        // The stub factory is shared by the whole process and keeps every event, so only the last
        // two come from this test.
        List<MetricEvent> events = AndroidMetricsFactoryImpl.getInstance(context).getRecordedEvents();
        assertEquals(Collections.singletonMap("DeviceType:amzn.fling:Acme_Corp:TV_2", 1.0),
                events.get(events.size() - 2).getCounters());
        assertEquals(Collections.singletonMap("DeviceType:amzn.fling:Acme:Unknown", 1.0),
                events.get(events.size() - 1).getCounters());
    }
}
