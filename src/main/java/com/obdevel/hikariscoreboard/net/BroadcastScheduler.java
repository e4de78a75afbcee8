/*
 * Drives the per-tick broadcast pipeline. tick() first applies config-epoch changes and finished
 * index builds, then forwards queued dirty-player marks to the index layer. It resends
 * non-indexable stats on a 250 ms clock and gates each indexable-stat send per viewer through
 * SendGate. Every 100 ticks it also persists display state and the stores. Callers queue work
 * through markPlayerDirty and markGlobalDirty, and the join and leave hooks drop cached per-viewer
 * state so the next send starts fresh.
 */
package com.obdevel.hikariscoreboard.net;

import com.obdevel.hikariscoreboard.index.StatIndex;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.network.RankingPacketSender;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardRenderer;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class BroadcastScheduler {
    private static final long REALTIME_REFRESH_INTERVAL_MS = 250L;
    /**
     * Starts at 0, so the first refresh check always passes.
     */
    private static final AtomicLong LAST_REALTIME_REFRESH_AT = new AtomicLong(0L);
    /**
     * Sets the sweep and persistence cadence: ticks 20, 40, 60 and so on sweep, and ticks 100, 200
     * and so on also persist.
     */
    private static int tickCounter = 0;
    private static final int PERSIST_SCAN_INTERVAL_TICKS = 100;
    private static final int SWEEP_INTERVAL_TICKS = 20;

    /**
     * Being a concurrent set, it lets tick() remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private static final Set<UUID> DIRTY_PLAYERS = ConcurrentHashMap.newKeySet();

    /** Per-viewer last send state, keyed by UUID. */
    private static final Map<UUID, SendGate.ViewerState> VIEWERS = new HashMap<>();

    /**
     * Last epoch tick() reacted to; any differing value from StatIndexes re-marks every ranking.
     */
    private static long lastConfigEpoch = 0L;

    private BroadcastScheduler() {}

    public static void markGlobalDirty() {
        // The epoch change is picked up in tick(), which marks all rankings dirty.
        StatIndexes.bumpConfigEpoch();
    }

    public static void markPlayerDirty(UUID uuid) {
        DIRTY_PLAYERS.add(uuid);
    }

    public static void onPlayerLeave(UUID uuid) {
        VIEWERS.remove(uuid);
        DIRTY_PLAYERS.remove(uuid);
        RankingV2Boards.forget(uuid);
    }

    public static void onPlayerJoin(UUID uuid) {
        // Clearing the cached send state and board makes the first tick after joining send
        // unconditionally, and RankingV2Boards.plan then starts from a snapshot on a fresh board
        // id.
        VIEWERS.remove(uuid);
        RankingV2Boards.forget(uuid);
    }

    /** A viewer's last-send state, or null if none. */
    public static SendGate.ViewerState viewerState(UUID uuid) {
        return VIEWERS.get(uuid);
    }

    /** Number of players currently flagged dirty. */
    public static int pendingDirtyPlayerCount() {
        return DIRTY_PLAYERS.size();
    }

    /** Config epoch most recently applied to the index layer. */
    public static long appliedConfigEpoch() {
        return lastConfigEpoch;
    }

    public static void tick(MinecraftServer server) {
        tickCounter++;

        // 0. Reconcile global config changes with the index layer.
        long epoch = StatIndexes.configEpoch();
        if (epoch != lastConfigEpoch) {
            lastConfigEpoch = epoch;
            StatIndexes.markAllRankingsDirty();
        }

        // 1. Apply any completed index builds.
        StatIndexes.drainCompletedBuilds(server);

        // 2. Periodic dirty sweep safety net.
        if (tickCounter % SWEEP_INTERVAL_TICKS == 0) {
            // Re-marks every online player every 20 ticks, so a missed mark is caught within about
            // a second at 20 TPS.
            for (class_3222 player : server.method_3760().method_14571()) {
                DIRTY_PLAYERS.add(player.method_5667());
            }
        }

        if (!DIRTY_PLAYERS.isEmpty()) {
            // Each mark is removed as it is forwarded, so one added meanwhile waits for the next tick.
            for (UUID uuid : DIRTY_PLAYERS) {
                DIRTY_PLAYERS.remove(uuid);
                StatIndexes.markPlayerDirty(uuid);
            }
        }

        long now = System.currentTimeMillis();
        refreshRealtimeViewers(server, now);
        sendStatViewers(server, now);

        // Persistence.
        if (tickCounter % PERSIST_SCAN_INTERVAL_TICKS == 0) {
            for (class_3222 player : server.method_3760().method_14571()) {
                ScoreboardRenderer.tickPersistDisplay(player);
            }
            StatsStore.saveIfDirty();
            ScoreboardManager.saveIfDirty();
        }
    }

    private static void refreshRealtimeViewers(MinecraftServer server, long now) {
        // Non-indexable stats are re-sent on a bounded interval to their viewers.
        // Indexable stats are handled by StatIndex/SendGate below.
        if (now - LAST_REALTIME_REFRESH_AT.get() < REALTIME_REFRESH_INTERVAL_MS) {
            return;
        }
        LAST_REALTIME_REFRESH_AT.set(now);
        for (class_3222 player : server.method_3760().method_14571()) {
            ScoreboardManager.PlayerSettings settings = ScoreboardManager.get(player.method_5667());
            if (!settings.visible || StatKey.of(settings).indexable()) continue;
            RankingPacketSender.send(player);
        }
    }

    private static void sendStatViewers(MinecraftServer server, long now) {
        NetworkLoadMonitor.LoadLevel level = NetworkLoadMonitor.current();
        for (class_3222 player : server.method_3760().method_14571()) {
            UUID uuid = player.method_5667();
            ScoreboardManager.PlayerSettings settings = ScoreboardManager.get(uuid);
            if (!settings.visible) {
                // Dropping the entry for hidden or non-indexable viewers means shouldSend sees
                // null when they switch back and sends at once.
                VIEWERS.remove(uuid);
                continue;
            }
            StatKey key = StatKey.of(settings);
            if (!key.indexable()) {
                VIEWERS.remove(uuid);
                continue;
            }
            StatIndex index = StatIndexes.get(key, server);
            index.markViewed(now); // this key is being watched now
            index.refresh(server);
            long version = index.version();
            SendGate.Transport transport = RankingPacketSender.transportFor(player);
            // Example: MEDIUM load on VANILLA gives 100 ms. With version 5 last sent at 1000,
            // version 6 at 1080 is skipped and sent at 1100. TWEAKS_V2 gets 0, so any new version
            // goes out the same tick.
            long interval = SendGate.intervalMsFor(level, transport);
            if (!SendGate.shouldSend(VIEWERS.get(uuid), key, transport, version, now, interval)) {
                continue;
            }
            RankingPacketSender.send(player);
            // Recorded only after a send, so skipped ticks keep the old version and time as the
            // baseline.
            VIEWERS.put(uuid, new SendGate.ViewerState(key, transport, version, now));
        }
    }
}
