/*
 * Stand-in for the device metrics service, which exists only on the vendor's devices: one
 * factory per process that keeps every event it is given to record and can tell them.
 */
package com.amazon.client.metrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    private final List<MetricEvent> recorded = new ArrayList<MetricEvent>();

    public static AndroidMetricsFactoryImpl getInstance(Context context) {
        return INSTANCE;
    }

    public MetricEvent createConcurrentMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    public synchronized void record(MetricEvent event) {
        recorded.add(event);
    }

    /** @return the events recorded so far, oldest first */
    public synchronized List<MetricEvent> getRecordedEvents() {
        return new ArrayList<MetricEvent>(recorded);
    }
}
