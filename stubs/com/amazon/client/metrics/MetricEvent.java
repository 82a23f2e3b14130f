/*
 * Stand-in for the device metrics service's event: a program, a source and named counters.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String program;
    private final String source;
    private final Map<String, Double> counters = new LinkedHashMap<String, Double>();

    public MetricEvent(String program, String source) {
        this.program = program;
        this.source = source;
    }

    public synchronized void addCounter(String name, double value) {
        Double current = counters.get(name);
        counters.put(name, current == null ? value : current + value);
    }

    public synchronized Map<String, Double> getCounters() {
        return new LinkedHashMap<String, Double>(counters);
    }

    @Override
    public synchronized String toString() {
        return program + "/" + source + " " + counters;
    }
}
