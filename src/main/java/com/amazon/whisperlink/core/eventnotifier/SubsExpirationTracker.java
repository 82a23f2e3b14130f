package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks when each subscription expires. A subscription id that is not tracked counts as expired.
 */
public class SubsExpirationTracker {
    private static final String TAG = "SubsExpirationTracker";

    private final Map<String, Expiration> expirations = new HashMap<String, Expiration>();

    private static class Expiration {
        long startWallMillis;
        final long startNanos = System.nanoTime();
        final long durationMillis;

        Expiration(long startWallMillis, long durationMillis) {
            this.startWallMillis = startWallMillis;
            this.durationMillis = durationMillis;
        }
    }

    /** Starts (or, for a known id, restarts) the expiration of a subscription. */
    public synchronized void startTracking(String subscriptionId, long startWallMillis, long durationMillis) {
        expirations.put(subscriptionId, new Expiration(startWallMillis, durationMillis));
    }

    public synchronized void stopTracking(String subscriptionId) {
        expirations.remove(subscriptionId);
    }

    public synchronized boolean isTracked(String subscriptionId) {
        return expirations.containsKey(subscriptionId);
    }

    /** Whether the subscription has expired at the given time, once the wait has also passed. */
    public synchronized boolean isExpired(String subscriptionId, long nowMillis, long waitMillis) {
        Expiration expiration = expirations.get(subscriptionId);
        return expiration == null
                || nowMillis > expiration.startWallMillis + expiration.durationMillis + waitMillis;
    }

    /**
     * The wall clock was set: moves each start to the new clock by the time really elapsed since
     * it, so that the jump neither expires nor extends a subscription.
     */
    public synchronized void handleSystemTimeChange() {
        long nowMillis = System.currentTimeMillis();
        long nowNanos = System.nanoTime();
        for (Expiration expiration : expirations.values()) {
            expiration.startWallMillis = nowMillis - (nowNanos - expiration.startNanos) / 1000000L;
        }
        Log.debug(TAG, "Clock changed, subscriptions re-based :" + expirations.size());
    }
}
