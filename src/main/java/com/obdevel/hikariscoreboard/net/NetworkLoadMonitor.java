package com.obdevel.hikariscoreboard.net;

import com.obdevel.hikariscoreboard.compat.ServerCompat;
import com.obdevel.hikariscoreboard.log.HikariLog;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;

/**
 * Samples server TPS and exposes a load level used by {@link SendGate} to throttle broadcast
 * frequency.
 */
public final class NetworkLoadMonitor {

    /**
     * Ordered healthiest to worst. LEVELS must keep this order because update() steps by index.
     */
    public enum LoadLevel { LOW, MEDIUM, HIGH, CRITICAL }

    // Higher TPS = healthier server.
    private static final double TPS_LOW = 19.0;
    /**
     * TPS of 19 or more is LOW, 17 or more MEDIUM, 15 or more HIGH, and below 15 CRITICAL.
     */
    private static final double TPS_MEDIUM = 17.0;
    private static final double TPS_HIGH = 15.0;

    private static final AtomicLong LAST_LEVEL_UPDATE = new AtomicLong(0);
    private static volatile LoadLevel currentLevel = LoadLevel.LOW;

    private NetworkLoadMonitor() {}

    public static LoadLevel current() {
        return currentLevel;
    }

    public static void update(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // The level is recomputed at most once per second, however often update() is called.
        if (now - LAST_LEVEL_UPDATE.get() < 1000) {
            return; // 1Hz
        }
        LAST_LEVEL_UPDATE.set(now);
        double tps = computeTps(server);
        LoadLevel target;
        // 4 levels with hysteresis (one step at a time) so throttling doesn't flap at the boundary.
        if (tps >= TPS_LOW) target = LoadLevel.LOW;
        else if (tps >= TPS_MEDIUM) target = LoadLevel.MEDIUM;
        else if (tps >= TPS_HIGH) target = LoadLevel.HIGH;
        else target = LoadLevel.CRITICAL;

        // One step per update so the level never jumps more than one notch at a time.
        int current = ordinalOf(currentLevel);
        int want = ordinalOf(target);
        LoadLevel next = currentLevel;
        // Example: a sudden fall from LOW to CRITICAL takes three updates, so at least about 3
        // seconds.
        if (want > current) next = LEVELS[current + 1];
        else if (want < current) next = LEVELS[current - 1];
        if (next != currentLevel) {
            currentLevel = next;
            HikariLog.debug("[HikariScoreBoard] Load level -> {} (tps={})", next, String.format("%.1f", tps));
        }
    }

    private static final LoadLevel[] LEVELS = {LoadLevel.LOW, LoadLevel.MEDIUM, LoadLevel.HIGH, LoadLevel.CRITICAL};

    /**
     * A level not found in LEVELS maps to 0, i.e. LOW.
     */
    private static int ordinalOf(LoadLevel level) {
        for (int i = 0; i < LEVELS.length; i++) if (LEVELS[i] == level) return i;
        return 0;
    }

    private static double computeTps(MinecraftServer server) {
        try {
            long[] tickTimes = ServerCompat.tickTimes(server);
            // No samples, a thrown error and a mean under 1 ms all report 20 TPS, so unknown
            // conditions never raise the load level.
            if (tickTimes == null || tickTimes.length == 0) return 20.0;
            long sum = 0;
            for (long t : tickTimes) sum += t;
            double meanNs = (double) sum / tickTimes.length;
            double meanMs = meanNs / 1_000_000.0;
            if (meanMs < 1.0) return 20.0;
            // Example: a mean tick of 62.5 ms gives 1000 / 62.5 = 16 TPS, which is HIGH. The
            // result is capped at 20.
            return Math.min(20.0, 1000.0 / meanMs);
        } catch (Throwable t) {
            return 20.0;
        }
    }
}
