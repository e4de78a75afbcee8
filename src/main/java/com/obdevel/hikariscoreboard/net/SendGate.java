package com.obdevel.hikariscoreboard.net;

import com.obdevel.hikariscoreboard.index.StatKey;

/**
 * Pure decision logic for whether a given viewer should receive a broadcast this tick:
 * skip if the version hasn't changed, or if it has but the throttle hasn't elapsed since the last send.
 */
public final class SendGate {

    private static final long MIN_SEND_INTERVAL_MS = 50L;

    public enum Transport { VANILLA, TWEAKS_V1, TWEAKS_V2 }

    /** Last-send state for one viewer. */
    public record ViewerState(StatKey key, Transport transport, long lastSentVersion, long lastSentAt) {}

    private SendGate() {}

    public static boolean shouldSend(ViewerState state, StatKey key, Transport transport,
                                     long version, long nowMs, long intervalMs) {
        // A new viewer, a changed stat or a changed transport sends at once, skipping both the
        // version and interval checks.
        if (state == null || !state.key().equals(key) || state.transport() != transport) {
            return true;
        }
        if (state.lastSentVersion() == version) {
            // Redundant-update suppression: do not resend identical content.
            return false;
        }
        // Example: at MEDIUM (100 ms), a new version 60 ms after the last send waits and goes out
        // on the first tick at or past 100 ms.
        return nowMs - state.lastSentAt() >= intervalMs;
    }

    /**
     * Intervals widen with load: 50, 100, 200 and 500 ms. LOW allows at most one send per tick at
     * 20 TPS.
     */
    public static long intervalMsFor(NetworkLoadMonitor.LoadLevel level) {
        return switch (level) {
            case LOW -> MIN_SEND_INTERVAL_MS;
            case MEDIUM -> 100L;
            case HIGH -> 200L;
            case CRITICAL -> 500L;
        };
    }

    public static long intervalMsFor(NetworkLoadMonitor.LoadLevel level, Transport transport) {
        if (transport == Transport.TWEAKS_V2) {
            // No time-based throttle for v2 viewers.
            return 0L;
        }
        return intervalMsFor(level);
    }
}
