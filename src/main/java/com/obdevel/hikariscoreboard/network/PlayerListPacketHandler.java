/*
 * Registers server receivers for three client packets: a player-list request and a block toggle,
 * both requiring permission level 2, and a scoreboard visibility toggle that is rate-limited
 * instead. Each receiver reads what it needs from the buffer first and then hands the work that
 * touches stats and scoreboards to server.execute. The list is built from the StatsStore player
 * snapshot, sorted with non-bots ahead of bots, and written as PLAYER_LIST_RESPONSE. A block
 * toggle flips the stored state, marks every board for refresh and resends the list to the same
 * requester. None of this takes effect until register has been called.
 */
package com.obdevel.hikariscoreboard.network;

import com.obdevel.hikariscoreboard.compat.NetworkChannel;
import com.obdevel.hikariscoreboard.compat.PermissionCompat;
import com.obdevel.hikariscoreboard.compat.TextCompat;
import com.obdevel.hikariscoreboard.net.RateLimiter;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.storage.FakePlayerDetector;
import com.obdevel.hikariscoreboard.storage.PlayerStats;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Server-side handling of PLAYER_LIST_REQUEST, BLOCK_TOGGLE and SCOREBOARD_VISIBILITY packets.
 */
public final class PlayerListPacketHandler {

    /**
     * Holds only static members and is never instantiated.
     */
    private PlayerListPacketHandler() {}

    public static void register() {

        // -----------------------------------------------------------------
        // PLAYER_LIST_REQUEST – client asks for the full player list
        // -----------------------------------------------------------------
        NetworkChannel.registerReceiver(TwinPackets.PLAYER_LIST_REQUEST, (server, player, buf) -> {
            // Level 2 is checked before anything is scheduled, so a player below it gets only the
            // notice and no list is built.
            if (!PermissionCompat.hasPermissionLevel(player, 2)) {
                player.method_7353(green("[HikariScoreBoard] This action requires OP2 or higher."), false);
                return;
            }
            // Building is deferred with server.execute, so StatsStore and the send are handled on
            // the server thread rather than in the receiver.
            server.execute(() -> sendPlayerList(player));
        });

        // -----------------------------------------------------------------
        // BLOCK_TOGGLE – client toggles a player's block state
        // -----------------------------------------------------------------
        NetworkChannel.registerReceiver(TwinPackets.BLOCK_TOGGLE, (server, player, buf) -> {
            if (!PermissionCompat.hasPermissionLevel(player, 2)) {
                player.method_7353(green("[HikariScoreBoard] This action requires OP2 or higher."), false);
                return;
            }
            String uuidStr;
            try {
                // The read is capped at 36 characters, the length of a hyphenated UUID string. Any
                // RuntimeException from the read drops the packet with no reply; checking that the
                // string parses as a UUID is left to handleBlockToggle.
                uuidStr = buf.method_10800(36); // writeUtf wrote up to UUID string length
            } catch (RuntimeException e) {
                return; // malformed packet – ignore
            }
            // Only the raw string is captured here; parsing and any error report to the requester
            // happen on the server thread.
            server.execute(() -> handleBlockToggle(player, uuidStr));
        });

        // -----------------------------------------------------------------
        // SCOREBOARD_VISIBILITY – client sends scoreboard visibility toggle
        // -----------------------------------------------------------------
        NetworkChannel.registerReceiver(TwinPackets.SCOREBOARD_VISIBILITY, (server, player, buf) -> {
            // The boolean read below needs at least one byte, so an empty buffer is ignored before
            // the rate limiter is consulted.
            if (buf.readableBytes() < 1) return; // malformed packet – ignore

            // Rate-limit visibility toggles.
            if (!RateLimiter.tryAction(player.method_5667(), "visibility")) {
                // A toggle rejected by the limiter is dropped silently, and the stored visibility
                // stays as it was.
                return; // clicked too fast – ignore
            }
            boolean visible = buf.readBoolean();
            server.execute(() -> {
                ScoreboardManager.setVisible(
                        player.method_5667(), visible);

                // The setting is stored before this branch runs. Showing only marks this player
                // dirty for a later scheduled send, while hiding clears the board at once through
                // RankingPacketSender.hide.
                if (visible) {
                    ScoreboardBroadcaster.refreshPlayer(player.method_5667());
                } else {
                    RankingPacketSender.hide(player);
                }
            });
        });
    }

    // -----------------------------------------------------------------------

    private static void sendPlayerList(class_3222 requester) {
        // If the requester's client can't receive PLAYER_LIST_RESPONSE, no list is built; this
        // also covers the resend after a block toggle.
        if (!NetworkChannel.canSend(requester, TwinPackets.PLAYER_LIST_RESPONSE)) {
            return;
        }
        Map<String, PlayerStats> snapshot = StatsStore.snapshotPlayers();

        List<PlayerListEntry> entries = new ArrayList<>(snapshot.size());
        for (Map.Entry<String, PlayerStats> e : snapshot.entrySet()) {
            String uuidStr = e.getKey();
            PlayerStats stats = e.getValue();

            UUID uuid;
            try {
                // A key that doesn't parse as a UUID is left out of the list instead of failing
                // the whole response.
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException ex) {
                continue; // corrupted entry – skip
            }

            // Bot and block status are evaluated per entry when the list is sent, so a toggle made
            // just before is reflected.
            boolean isBot = FakePlayerDetector.isFakePlayer(uuid, stats.getPlayerName());
            boolean isBlocked = StatsStore.isBlocked(uuid);

            String displayName = stats.displayName();

            entries.add(new PlayerListEntry(uuidStr, displayName, isBot, isBlocked));
        }

        // Sort: real users first (by displayName), then bots
        entries.sort((a, b) -> {
            // Any bot sorts after any non-bot, and names compare case-insensitively within each
            // group. For example, bot "Alpha" with users "zed" and "Bob" becomes "Bob", "zed",
            // "Alpha".
            if (a.isBot() != b.isBot()) {
                return a.isBot() ? 1 : -1;
            }
            return a.displayName().compareToIgnoreCase(b.displayName());
        });

        NetworkChannel.send(requester, TwinPackets.PLAYER_LIST_RESPONSE, (class_2540 buf) -> {
            // The wire order must match the client reader: the count, then per entry the UUID
            // string capped at 36, the display name capped at 64, the bot flag and the blocked
            // flag.
            buf.method_10804(entries.size());
            for (PlayerListEntry entry : entries) {
                buf.method_10788(entry.uuid(), 36);
                buf.method_10788(entry.displayName(), 64);
                buf.method_52964(entry.isBot());
                buf.method_52964(entry.isBlocked());
            }
        });
    }

    /**
     * Runs on the server thread. A string that doesn't parse is echoed back in the error notice,
     * and no block state changes.
     */
    private static void handleBlockToggle(class_3222 requester, String uuidStr) {
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            requester.method_7353(green("[HikariScoreBoard] Invalid UUID: " + uuidStr), false);
            return;
        }

        // Flips the current state: a blocked UUID is unblocked and any other is blocked, so two
        // identical packets cancel out.
        if (StatsStore.isBlocked(uuid)) {
            StatsStore.removeBlockedPlayer(uuid);
        } else {
            StatsStore.addBlockedPlayer(uuid);
        }

        // Immediately refresh scoreboards for all players to reflect changes
        ScoreboardBroadcaster.refreshAll();

        // Send updated player list to the requester
        sendPlayerList(requester);
    }

    /**
     * All notices in this handler, the permission refusal and the invalid-UUID message alike, go
     * through this green literal.
     */
    private static class_2561 green(String message) {
        return TextCompat.literal(message, class_124.field_1060);
    }
}
