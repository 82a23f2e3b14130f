/*
 * Builds a device-type counter event name from a service id and a device's manufacturer and model,
 * then records it as a single count through the metrics factory obtained at construction.
 * recordDeviceType assembles the name and passes it to the private recorder, which drops the event
 * when no factory is available.
 */
package com.amazon.whisperplay.fling.media.receiver.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.whisperlink.service.Device;

public class MetricsClient {

    private static final String TAG = "MetricsClient";
    private final MetricsFactory mMetricsFactory;
    private static final String SOURCE_NAME = "AmazonFlingMetrics";
    private static final String PROGRAM_NAME = "AmazonFling";
    private static final String DEVICE_TYPE_EVENT = "DeviceType";

    private final String mServiceId;

    public MetricsClient(Context context, String serviceId) {
        mServiceId = serviceId;
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
    }

    public void recordDeviceType(Device device) {
        StringBuilder sb = new StringBuilder();
        String dMake = "Unknown";
        String dModel = "Unknown";

        sb.append(DEVICE_TYPE_EVENT);
        sb.append(":");
        sb.append(mServiceId);
        sb.append(":");
        // Missing extended info, manufacturer or model leaves the "Unknown" default for that part
        // of the name.
        if (device.getExInfo() != null) {
            if (device.getExInfo().getManufacturer() != null) dMake = device.getExInfo().getManufacturer();
            if (device.getExInfo().getModel() != null) dModel = device.getExInfo().getModel();
        }
        sb.append(dMake).append(":").append(dModel);
        // Whitespace and commas become underscores, so manufacturer "Big Co," with no model gives
        // "DeviceType:svc:Big_Co_:Unknown" for service id "svc".
        String eventName = sb.toString().replaceAll("\\s|,", "_");
        Log.i(TAG, "Recording " + eventName);
        increaseEventCounterAndRecord(eventName);
    }


    private void increaseEventCounterAndRecord(String eventName){

        // A null factory means metrics are unavailable, so the count is lost after logging an
        // error.
        if (mMetricsFactory == null) {
            Log.e(TAG, "no Metrics services in this device!");
            return;
        }
        // Each call creates a new event holding one counter of 1.0 under the given name.
        MetricEvent event = mMetricsFactory.createConcurrentMetricEvent(
                PROGRAM_NAME,
                SOURCE_NAME
        );
        event.addCounter(eventName, 1.0);
        mMetricsFactory.record(event);
        Log.d(TAG, "Event being recorded " + event.toString());
    }
}
