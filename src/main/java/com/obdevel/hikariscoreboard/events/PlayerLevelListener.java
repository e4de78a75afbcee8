package com.obdevel.hikariscoreboard.events;

import com.obdevel.hikariscoreboard.network.ScoreboardBroadcaster;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Refreshes a player's experience-level value the instant it changes. Each
 * connected player is polled once per tick and compared against the previously
 * seen level; when it differs, only that player's value is refreshed.
 */
public final class PlayerLevelListener {
    /**
     * Last level seen per online player. Concurrent map, so the tick loop and leave handling can
     * touch it independently.
     */
    private static final Map<UUID, Integer> LAST_LEVEL = new ConcurrentHashMap<>();

    private PlayerLevelListener() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server ->
            server.method_3760().method_14571().forEach(player -> {
                UUID uuid = player.method_5667();
                int level = player.field_7520;
                // A player with no previous entry (first tick, or back after leaving) always
                // triggers one refresh. prev is unboxed for the comparison.
                Integer prev = LAST_LEVEL.put(uuid, level);
                if (prev == null || prev != level) {
                    ScoreboardBroadcaster.refreshPlayer(uuid);
                }
            })
        );
    }

    /** Forget level-tracking state for a player who left. */
    public static void onPlayerLeave(UUID uuid) {
        // Keeps the map limited to connected players and makes a rejoin count as a first sighting.
        LAST_LEVEL.remove(uuid);
    }
}
