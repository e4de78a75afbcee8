package com.obdevel.hikariscoreboard.network;

import com.obdevel.hikariscoreboard.net.BroadcastScheduler;

import java.util.UUID;

/**
 * Schedules scoreboard ranking updates to connected players via {@link BroadcastScheduler}.
 */
public final class ScoreboardBroadcaster {

    private ScoreboardBroadcaster() {
    }

    /** Mark a single player's ranking as dirty so it can be sent to them later. */
    public static void refreshPlayer(UUID uuid) {
        // Nothing is sent here. BroadcastScheduler decides when the update goes out.
        BroadcastScheduler.markPlayerDirty(uuid);
    }

    /** Mark all players as dirty so they receive an update later. */
    public static void refreshAll() {
        // Marks every player dirty at once, for example after a block-list change.
        BroadcastScheduler.markGlobalDirty();
    }
}
