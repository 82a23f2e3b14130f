package com.amazon.whisperlink.transport;

/**
 * Features of a channel; channels are ordered by priority (lower first).
 */
public class TransportFeatures implements Comparable<TransportFeatures> {
    private int priority;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(TransportFeatures other) {
        return Integer.compare(priority, other.priority);
    }
}
