/*
 * Registers a join handler that records the joining player's name and then marks that player dirty
 * for the broadcast scheduler. The flag returned by the name store decides whether a log line is
 * written and whether a full scoreboard refresh is pushed.
 */
package com.obdevel.hikariscoreboard.events;

import com.obdevel.hikariscoreboard.compat.NetworkChannel;
import com.obdevel.hikariscoreboard.log.HikariLog;
import com.obdevel.hikariscoreboard.net.BroadcastScheduler;
import com.obdevel.hikariscoreboard.network.ScoreboardBroadcaster;
import com.obdevel.hikariscoreboard.storage.FakePlayerDetector;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.UUID;

public final class PlayerJoinListener {
    private PlayerJoinListener() {}

    public static void register() {
        NetworkChannel.onPlayJoin((server, player) -> {
            UUID uuid = player.method_5667();
            String name = player.method_5477().getString();
            // The returned flag gates both the log line and the refresh below.
            boolean nameJustFilled = StatsStore.touchPlayer(uuid, name);

            if (nameJustFilled) {
                // Only chooses the tag in the log line; it does not change storage.
                boolean isBot = FakePlayerDetector.isFakePlayer(uuid, name);
                String tag = isBot ? "[FakePlayer]" : "[Player]";
                HikariLog.info("[HikariScoreBoard] {} Recorded name for {}. Scoreboard will reflect this.", tag, name);
            }
            // Push to already connected clients so the newly recorded name shows
            // without waiting for the next periodic broadcast. Skipped when the
            // name was already known.
            if (nameJustFilled) {
                ScoreboardBroadcaster.refreshAll();
            }
            // Runs on every join, whatever the flag, so the scheduler re-sends this player's data.
            BroadcastScheduler.markPlayerDirty(uuid);
        });
    }
}
