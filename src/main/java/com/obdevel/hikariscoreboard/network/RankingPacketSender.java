/*
 * Builds and sends each player's ranking board over the best transport their client accepts: the
 * v2 channel, the v1 RANKING_DATA channel, or a plain vanilla sidebar. send checks visibility and
 * then either delegates to RankingV2Sender or fills a RankingPayload. Indexed stats come from a
 * StatIndex, while ping, health and level are sampled from online players. The payload goes out as
 * one RANKING_DATA packet or as per-line sidebar scores. LAST_SCORES keeps the scores last sent to
 * each vanilla sidebar so only changed lines are resent; it is cleared when a player moves to a
 * tweaks transport or is hidden. liveTargets, liveValueOf and titleOf are shared with
 * RankingV2Sender.
 */
package com.obdevel.hikariscoreboard.network;

import com.obdevel.hikariscoreboard.compat.NetworkChannel;
import com.obdevel.hikariscoreboard.compat.ScoreboardSender;
import com.obdevel.hikariscoreboard.compat.ServerCompat;
import com.obdevel.hikariscoreboard.index.Ranking;
import com.obdevel.hikariscoreboard.index.RankingNames;
import com.obdevel.hikariscoreboard.index.StatIndex;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.net.SendGate;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardRenderer;
import com.obdevel.hikariscoreboard.storage.RankingEntry;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side builder and sender for ranking payloads.
 */
public final class RankingPacketSender {

    /**
     * Placeholder row, sent with score 1, when the vanilla line list comes back empty.
     */
    private static final String EMPTY_LINE = "§7No data yet";
    /** Maximum number of sidebar rows shown on a vanilla-only client. */
    private static final int VANILLA_LIMIT = 15;
    /** Conservative max score entry width. */
    private static final int VANILLA_ENTRY_MAX_LENGTH = 40;
    /** Ceiling on rows sent over the Hikari tweaks payload. */
    private static final int CLIENT_FULL_LIMIT = 200;
    /** Caps on string lengths written to the tweaks payload. */
    private static final int TWEAKS_TITLE_LIMIT = 256;
    private static final int TWEAKS_NAME_LIMIT = 64;

    /** Last broadcast scores per player for minimal vanilla sidebar updates. */
    private static final ConcurrentHashMap<UUID, Map<String, Integer>> LAST_SCORES = new ConcurrentHashMap<>();

    private RankingPacketSender() {
    }

    /**
     * The highest ranking transport {@code player} can accept right now.
     */
    public static SendGate.Transport transportFor(class_3222 player) {
        // Channels are checked newest first, so a client registered for both v2 and v1 gets v2.
        if (NetworkChannel.canSend(player, TwinPackets.RANKING_V2)) return SendGate.Transport.TWEAKS_V2;
        if (NetworkChannel.canSend(player, TwinPackets.RANKING_DATA)) return SendGate.Transport.TWEAKS_V1;
        return SendGate.Transport.VANILLA;
    }

    /**
     * Send a ranking packet to the client.
     */
    public static void send(class_3222 player) {
        // Settings are read once and passed down, so every builder in this send sees the same stat
        // type and ids.
        ScoreboardManager.PlayerSettings settings = ScoreboardManager.get(player.method_5667());
        if (!settings.visible) {
            hide(player);
            return;
        }

        // Decide once per send which channel this player gets.
        SendGate.Transport transport = transportFor(player);
        if (transport == SendGate.Transport.TWEAKS_V2) {
            RankingV2Sender.send(player, settings);
            // The v2 overlay takes over rendering for this player; the legacy renderer must release it.
            ScoreboardRenderer.hide(player);
            // Dropping the vanilla diff cache means a later fall-back to vanilla starts from an
            // empty previous map and resends every line.
            LAST_SCORES.remove(player.method_5667());
            return;
        }
        boolean hasTweaks = transport == SendGate.Transport.TWEAKS_V1;
        // Not on v2: drop any server-side v2 board state for this player.
        RankingV2Sender.forget(player.method_5667());

        // A fresh payload is built per send. For indexed stats, buildStatPayload later replaces
        // the selfName set here with rankingDisplayName.
        RankingPayload payload = new RankingPayload();
        payload.title = titleOf(settings);
        payload.selfName = StatsStore.rankingNameOf(player.method_5667(), player.method_5477().getString());

        // PING, HEALTH and PLAYER_LEVEL are sampled live; every other stat type goes through the
        // stat index. Each builder fills entries for vanilla or fullEntries for tweaks, never
        // both.
        switch (settings.statType) {
            case PING -> buildPingPayload(player, payload, hasTweaks);
            case HEALTH -> buildHealthPayload(player, payload, hasTweaks);
            case PLAYER_LEVEL -> buildPlayerLevelPayload(player, payload, hasTweaks);
            default -> buildStatPayload(player, settings, payload, hasTweaks);
        }
        // A v1 client receives the whole payload in one packet, and the legacy sidebar renderer is
        // hidden for it.
        if (hasTweaks) {
            sendClientPacket(player, payload);
            ScoreboardRenderer.hide(player);
            LAST_SCORES.remove(player.method_5667());
        } else {
            sendVanillaSidebar(player, payload);
        }
    }

    /**
     * Hide the scoreboard for a player on whichever transport it uses, then clear cached state.
     */
    public static void hide(class_3222 player) {
        // The transport is re-evaluated rather than remembered, so the hide goes out on whatever
        // channel the client accepts now. A v1 client receives a lone true flag, the same leading
        // boolean that sendClientPacket writes as false.
        switch (transportFor(player)) {
            case TWEAKS_V2 -> RankingV2Sender.hide(player);
            case TWEAKS_V1 -> {
                NetworkChannel.send(player, TwinPackets.RANKING_DATA, (class_2540 buf) -> buf.method_52964(true));
                RankingV2Sender.forget(player.method_5667());
            }
            case VANILLA -> RankingV2Sender.forget(player.method_5667());
            default -> { }
        }
        // Runs on every branch, so the next vanilla send finds no previous scores and resends all
        // lines.
        clearCache(player.method_5667());
        ScoreboardRenderer.hide(player);
    }

    /**
     * Indexed ranked stats (mob/item/block, …): answered from the per-stat {@link StatIndex} cache.
     * The name shown for the viewer comes from {@link StatsStore#rankingDisplayName}.
     */
    private static void buildStatPayload(class_3222 player, ScoreboardManager.PlayerSettings settings,
            RankingPayload payload, boolean hasTweaks) {
        // Without a server nothing is filled: rank stays -1, the total stays 0 and both lists stay
        // empty.
        MinecraftServer server = ServerCompat.server(player);
        if (server == null) return;

        StatIndex index = StatIndexes.get(StatKey.of(settings), server);
        // refresh is called before ranking() is read, so the ranking used here is taken after the
        // refresh.
        index.refresh(server);
        Ranking ranking = index.ranking();

        payload.selfName = StatsStore.rankingDisplayName(player.method_5667());
        payload.serverTotal = ranking.total();
        payload.selfRank = ranking.rankOf(player.method_5667());
        payload.selfValue = ranking.valueOf(player.method_5667());

        // A tweaks client gets up to 200 rows, while a vanilla client gets at most
        // vanillaEntryLimit rows.
        if (hasTweaks) {
            payload.fullEntries = RankingNames.top(ranking, CLIENT_FULL_LIMIT);
        } else {
            payload.entries = RankingNames.top(ranking, vanillaEntryLimit());
        }
    }

    /**
     * Clamps the configured top limit to the range 0 to 14. For example, 20 gives 14 and -3 gives
     * 0, which leaves one of the 15 rows for the total line.
     */
    private static int vanillaEntryLimit() {
        return Math.max(0, Math.min(StatsStore.topLimit(), maxTopLimit()));
    }

    /**
     * One row below the 15-row vanilla cap; that row is reserved for the total line.
     */
    public static int maxTopLimit() {
        return VANILLA_LIMIT - 1;
    }

    /** Send the full-data ranking payload to a client with HikariScoreBoard installed. */
    private static void sendClientPacket(class_3222 player, RankingPayload payload) {
        // Only fullEntries is written. The legacy entry block carries a count of 0, so
        // payload.entries never travels on this channel.
        List<RankingEntry> fullList = payload.fullEntries;

        // The field order is fixed for the reader: hide flag, title capped at 256, a zero entry
        // count, total, self rank, self value, self name capped at 64, then the row count with a
        // name and value per row.
        NetworkChannel.send(player, TwinPackets.RANKING_DATA, buf -> {
            buf.method_52964(false); // hide=false
            buf.method_10788(payload.title, TWEAKS_TITLE_LIMIT);
            buf.method_10804(0); // entry count: always 0
            buf.method_52974(payload.serverTotal);
            buf.method_10804(payload.selfRank);
            buf.method_52974(payload.selfValue);
            buf.method_10788(payload.selfName, TWEAKS_NAME_LIMIT);
            buf.method_10804(fullList.size());
            for (RankingEntry entry : fullList) {
                buf.method_10788(entry.name(), TWEAKS_NAME_LIMIT);
                buf.method_52974(entry.value());
            }
        });
    }

    /** Send only the scoreboard entries that changed for a vanilla client. */
    private static void sendVanillaSidebar(class_3222 player, RankingPayload payload) {
        String title = payload.title;

        // When forceResend is true, every current line is set again even if LAST_SCORES shows it
        // unchanged.
        boolean forceResend = ScoreboardRenderer.ensureInitialized(player, title);

        String objectiveName = ScoreboardRenderer.objectiveName(player);
        // With no objective nothing is sent, and LAST_SCORES keeps its old map.
        if (objectiveName == null) return;

        Map<String, Integer> current = new HashMap<>();
        List<SidebarLine> lines = buildVanillaLines(payload);
        // The list is empty only when payload.entries is empty; the placeholder then stands alone
        // on the board.
        if (lines.isEmpty()) {
            current.put(EMPTY_LINE, 1);
        } else {
            for (SidebarLine line : lines) {
                current.put(line.label(), line.value());
            }
        }

        // The new scores are diffed against the last map sent. Keys that have disappeared are
        // removed, and new or changed keys are set. For example, previous {A=5, B=3} and current
        // {A=5, C=2} removes B, sets C, and leaves A alone unless forceResend is true.
        Map<String, Integer> previous = LAST_SCORES.getOrDefault(player.method_5667(), Map.of());

        Set<String> removedKeys = new HashSet<>(previous.keySet());
        removedKeys.removeAll(current.keySet());
        for (String removed : removedKeys) {
            ScoreboardSender.removeScore(player, objectiveName, removed);
        }

        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            Integer old = previous.get(entry.getKey());
            if (forceResend || old == null || !old.equals(entry.getValue())) {
                ScoreboardSender.setScore(player, objectiveName, entry.getKey(), entry.getValue());
            }
        }

        // This map becomes the previous state for the next diff.
        LAST_SCORES.put(player.method_5667(), current);
    }

    /** Scoreboard puts store ints; clamp instead of wrapping the sign for huge values. */
    private static int scoreboardValue(long value) {
        // Values outside the int range are clamped instead of overflowing. For example,
        // 3,000,000,000 becomes 2,147,483,647 rather than a negative number.
        if (value > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (value < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) value;
    }

    /** Clear the cached vanilla scoreboard state for a player. */
    public static void clearCache(UUID uuid) {
        LAST_SCORES.remove(uuid);
    }

    /**
     * With no entries the total line is skipped too, so the caller shows the placeholder instead.
     */
    private static List<SidebarLine> buildVanillaLines(RankingPayload payload) {
        if (payload.entries.isEmpty()) {
            return List.of();
        }

        List<SidebarLine> lines = new ArrayList<>();
        // Keep some space for the total line on vanilla clients.
        for (int i = 0; i < payload.entries.size() && lines.size() < VANILLA_LIMIT - 1; i++) {
            RankingEntry entry = payload.entries.get(i);
            // The viewer's row is found by comparing names with selfName, so any row whose name
            // equals it gets the highlight colour.
            boolean self = entry.name().equals(payload.selfName);
            lines.add(new SidebarLine(formatRankLabel(i + 1, entry.name(), self), scoreboardValue(entry.value())));
        }
        // The loop stops at 14 rows, so this check always passes and the total line is always the
        // last row.
        if (lines.size() < VANILLA_LIMIT) {
            lines.add(new SidebarLine(formatTotalLabel(), scoreboardValue(payload.serverTotal)));
        }
        return lines;
    }

    /**
     * The rank is zero-padded to two digits in yellow, and the name is aqua for the viewer and
     * white for everyone else. For example, rank 3 and "Steve" gives "§e03 §fSteve".
     */
    private static String formatRankLabel(int rank, String name, boolean self) {
        String label = self
                ? String.format("§e%02d §b%s", rank, name)
                : String.format("§e%02d §f%s", rank, name);
        return clampScoreboardEntry(label);
    }

    /**
     * Cuts the label to 40 characters and drops a trailing § left by the cut, so no dangling
     * format prefix is sent. For example, a 45-character label whose 40th character is § ends up
     * 39 long.
     */
    private static String clampScoreboardEntry(String label) {
        if (label.length() <= VANILLA_ENTRY_MAX_LENGTH) {
            return label;
        }
        String cut = label.substring(0, VANILLA_ENTRY_MAX_LENGTH);
        if (cut.endsWith("§")) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut;
    }

    private static String formatTotalLabel() {
        return "§a         Total";
    }

    /**
     * The three live metrics are shared instances, so liveValueOf and the build methods use the
     * same functions. Ping and level are floored at 0, and health is floored through readHealth.
     */
    private static final ToIntFunction<class_3222> PING_VALUE =
            current -> Math.max(0, ServerCompat.ping(current));
    private static final ToIntFunction<class_3222> HEALTH_VALUE =
            RankingPacketSender::readHealth;
    private static final ToIntFunction<class_3222> LEVEL_VALUE =
            current -> Math.max(0, current.field_7520);

    /**
     * The live measurement for the ranked stats sampled from online players ({@code null} for other stats).
     * Shared by both transports.
     */
    static ToIntFunction<class_3222> liveValueOf(
            ScoreboardManager.StatType type) {
        // Returns null for any type other than PING, HEALTH or PLAYER_LEVEL, so callers must
        // check; RankingV2Sender returns early on null.
        return switch (type) {
            case PING -> PING_VALUE;
            case HEALTH -> HEALTH_VALUE;
            case PLAYER_LEVEL -> LEVEL_VALUE;
            default -> null;
        };
    }

    private static void buildPingPayload(class_3222 player, RankingPayload payload, boolean hasTweaks) {
        buildLivePayload(player, payload, hasTweaks, PING_VALUE);
    }

    private static void buildHealthPayload(class_3222 player, RankingPayload payload, boolean hasTweaks) {
        buildLivePayload(player, payload, hasTweaks, HEALTH_VALUE);
    }

    private static void buildPlayerLevelPayload(class_3222 player, RankingPayload payload, boolean hasTweaks) {
        buildLivePayload(player, payload, hasTweaks, LEVEL_VALUE);
    }

    /** Live connection list minus excluded players. */
    static List<class_3222> liveTargets(MinecraftServer server) {
        List<class_3222> players = new ArrayList<>();
        // Players come from the list returned by method_14571. A player is skipped when
        // StatsStore.isExcluded matches their UUID and current name.
        for (class_3222 current : server.method_3760().method_14571()) {
            if (StatsStore.isExcluded(current.method_5667(), current.method_5477().getString())) continue;
            players.add(current);
        }
        return players;
    }

    /**
     * Ranking for online-sampled values. The view is bounded by what each transport shows; the total is
     * the sum over every live target.
     */
    private static void buildLivePayload(class_3222 player, RankingPayload payload, boolean hasTweaks,
            ToIntFunction<class_3222> valueOf) {
        MinecraftServer server = ServerCompat.server(player);
        if (server == null) return;

        List<class_3222> players = liveTargets(server);
        // Sorts descending by value. List.sort is stable, so tied players keep their order from
        // the connection list.
        players.sort((a, b) -> Integer.compare(valueOf.applyAsInt(b), valueOf.applyAsInt(a)));

        // Exactly one limit is non-zero: vanilla fills entries up to vanillaEntryLimit and tweaks
        // fills fullEntries up to 200. Names are looked up only for rows that are shown.
        final int entryLimit = hasTweaks ? 0 : vanillaEntryLimit();
        final int fullLimit = hasTweaks ? CLIENT_FULL_LIMIT : 0;

        int rank = -1;
        long total = 0;
        // Every target counts toward the total and the rank, not just the shown rows. With 30
        // players, a viewer in position 25 still gets rank 25, and the total sums all 30 values.
        for (int i = 0; i < players.size(); i++) {
            class_3222 current = players.get(i);
            int value = valueOf.applyAsInt(current);
            total += value;
            if (i < entryLimit || i < fullLimit) {
                String shownName = StatsStore.rankingNameOf(current.method_5667(), current.method_5477().getString());
                if (i < entryLimit) payload.entries.add(new RankingEntry(shownName, value));
                if (i < fullLimit) payload.fullEntries.add(new RankingEntry(shownName, value));
            }
            if (current.method_5667().equals(player.method_5667())) {
                rank = i + 1;
                payload.selfValue = value;
            }
        }

        // The rank stays -1 when the viewer isn't among the live targets, for example when
        // excluded.
        payload.selfRank = rank;
        payload.serverTotal = total;
    }

    /**
     * Current health rounded up, never negative.
     */
    private static int readHealth(class_3222 player) {
        // Rounds up and floors at 0. For example, health 7.2 gives 8 and 0.0 gives 0.
        return Math.max(0, (int) Math.ceil(player.method_6032()));
    }

    /** The board title for the current stat (shared across transports). */
    static String titleOf(ScoreboardManager.PlayerSettings settings) {
        // Mob, item and block stats append their id after the label; every other type uses its own
        // label field.
        return switch (settings.statType) {
            case MOB_KILL -> "§6Mob Kills: §f" + settings.mobId;
            case ITEM_MINED -> "§6Item Mined: §f" + settings.itemId;
            case BLOCK_PLACED -> "§6Block Placed: §f" + settings.blockId;
            default -> "§6" + settings.statType.label;
        };
    }

    /**
     * A vanilla sidebar row: the label is the key stored in LAST_SCORES and the value is the
     * clamped int score.
     */
    private record SidebarLine(String label, int value) {
    }
}
