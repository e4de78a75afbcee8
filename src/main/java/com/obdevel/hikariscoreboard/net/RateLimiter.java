/*
 * Per-player cooldowns for named actions. tryAction admits an action only once its cooldown has
 * passed since the last admitted one, tracked in one shared map keyed by player and action type.
 * Unknown actions use 500 ms, and purgeExpired and evictPlayer prune stale entries.
 */
package com.obdevel.hikariscoreboard.net;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RateLimiter {

    private static final Map<String, Long> ACTION_COOLDOWN_MS = new ConcurrentHashMap<>(Map.of(
        "command",    500L,
        "gui",        1000L,
        "import",     30_000L,
        "visibility", 500L
    ));

    private static final Map<String, Long> LAST_ACTION = new ConcurrentHashMap<>();

    private RateLimiter() {}

    public static boolean tryAction(UUID playerId, String actionType) {
        long cooldown = ACTION_COOLDOWN_MS.getOrDefault(actionType, 500L);
        // A UUID's string form contains no colon, so evictPlayer's prefix match only hits this
        // player's keys.
        String key = playerId + ":" + actionType;
        long now = System.currentTimeMillis();
        Long last = LAST_ACTION.get(key);
        // Example: "gui" last admitted at 10,000 and now 10,600 gives 600 < 1000, so the action is
        // refused. A refusal leaves the stored timestamp, so the wait does not restart.
        if (last != null && (now - last) < cooldown) {
            return false;
        }
        LAST_ACTION.put(key, now);
        return true;
    }

    public static long remainingCooldownMs(UUID playerId, String actionType) {
        long cooldown = ACTION_COOLDOWN_MS.getOrDefault(actionType, 500L);
        Long last = LAST_ACTION.get(playerId + ":" + actionType);
        if (last == null) return 0;
        return Math.max(0, cooldown - (System.currentTimeMillis() - last));
    }

    public static void setActionCooldown(String actionType, long ms) {
        ACTION_COOLDOWN_MS.put(actionType, ms);
    }

    public static void evictPlayer(UUID playerId) {
        String prefix = playerId + ":";
        LAST_ACTION.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public static void purgeExpired() {
        long now = System.currentTimeMillis();
        long maxCooldown = ACTION_COOLDOWN_MS.values().stream()
            .mapToLong(Long::longValue).max().orElse(30_000L);
        // With the default table the largest cooldown is 30,000 ms, so entries older than 60 s are
        // removed.
        long expireThreshold = now - maxCooldown * 2;
        Iterator<Map.Entry<String, Long>> it = LAST_ACTION.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() < expireThreshold) it.remove();
        }
    }
}
