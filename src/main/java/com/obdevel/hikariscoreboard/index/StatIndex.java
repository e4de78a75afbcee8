package com.obdevel.hikariscoreboard.index;

import com.obdevel.hikariscoreboard.protocol.RankingV2Codec;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.storage.StatsStore;
import com.obdevel.hikariscoreboard.storage.VanillaStatsReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Incremental in-memory ranking index for one stat.
 *
 * <p>An offline layer of values is placed underneath the online players' live
 * stats. Leavers are frozen once, and online players are re-read only when
 * marked dirty. The ranking is rebuilt lazily when a value changed.
 */
public final class StatIndex {

    private final StatKey key;
    private final ScoreboardManager.PlayerSettings settings;

    private final Map<UUID, Long> values = new HashMap<>();
    /**
     * Insertion-ordered and deduplicated, so a player marked repeatedly is read once per refresh.
     */
    private final Set<UUID> pendingDirty = new LinkedHashSet<>();

    /** Bumped on every value or roster change. */
    private volatile long version = 1L;
    /** Per-version record of changed players for delta updates. */
    private final ChangeLog changeLog = new ChangeLog();
    /** Players in the previously built top window. */
    private Set<UUID> sendWindow = Set.of();
    private boolean rankingDirty = true;
    private Ranking ranking = Ranking.EMPTY;
    private boolean offlineLoaded = false;
    /** Last demand mark in epoch ms. */
    private long lastViewedAtMs = 0L;

    StatIndex(StatKey key) {
        this.key = key;
        this.settings = key.settings();
    }

    public StatKey key() {
        return key;
    }

    public long version() {
        return version;
    }

    /** True once a complete offline layer has been applied. */
    public boolean offlineLoaded() {
        return offlineLoaded;
    }

    /** Number of stored player values (online overrides plus offline layer). */
    public int valueCount() {
        return values.size();
    }

    /** Number of players awaiting a dirty re-read. */
    public int pendingDirtyCount() {
        return pendingDirty.size();
    }

    /** The cached ranking, or a freshly built one if values changed; does not update the cache. */
    public Ranking rankingSnapshot() {
        // Builds without caching, so the window diff for the change log is not recorded here; only
        // ranking() records it.
        return rankingDirty ? build() : ranking;
    }

    /** Stamp the time this stat was last demanded. */
    public void markViewed(long nowMs) {
        this.lastViewedAtMs = nowMs;
    }

    /** Last demand timestamp. */
    long lastViewedAtMs() {
        return lastViewedAtMs;
    }

    // --- mutation (server thread) -----------------------------------------

    /** Mark a player's value as needing a dirty re-read. */
    void markDirty(UUID uuid) {
        pendingDirty.add(uuid);
    }

    /** Force a ranking rebuild on the next {@link #ranking()}, recorded as a
     *  structural change. */
    void markRankingDirty() {
        rankingDirty = true;
        version++;
        // The barrier makes any delta spanning this version come back null, forcing a full
        // delivery.
        changeLog.barrier(version);
    }

    /** Re-read every online player marked dirty. */
    public void refresh(MinecraftServer server) {
        if (pendingDirty.isEmpty()) return;
        for (UUID uuid : pendingDirty) {
            class_3222 online = server.method_3760().method_14602(uuid);
            // A player who is no longer online keeps the last stored value and is still cleared
            // from the pending set below.
            if (online == null) continue;
            putValue(uuid, VanillaStatsReader.valueOf(online.method_14248(), settings));
        }
        pendingDirty.clear();
    }

    /**
     * Freeze a leaving player's value into the store once.
     */
    void freezeOnLeave(class_3222 player) {
        UUID uuid = player.method_5667();
        // Removed so a later refresh does not look up a player who has gone.
        pendingDirty.remove(uuid);
        putValue(uuid, VanillaStatsReader.valueOf(player.method_14248(), settings));
    }

    /**
     * Layer offline values underneath: only players with no stored value yet
     * are added, so existing values always win. {@code complete} marks the
     * offline layer as fully loaded.
     */
    void applyOfflineLayer(Map<UUID, Long> layer, boolean complete) {
        boolean added = false;
        for (Map.Entry<UUID, Long> entry : layer.entrySet()) {
            // putIfAbsent lets stored live or frozen values win over the offline layer.
            if (values.putIfAbsent(entry.getKey(), entry.getValue()) == null) added = true;
        }
        boolean firstComplete = complete && !offlineLoaded;
        if (complete) offlineLoaded = true;
        // The first complete pass bumps the version even when it added nothing.
        if (added || firstComplete) {
            rankingDirty = true;
            version++;
            // Logged as a barrier rather than per player, since one layer can add any number of
            // players.
            changeLog.barrier(version);
        }
    }

    void putValue(UUID uuid, long value) {
        Long previous = values.put(uuid, value);
        // Only a real change bumps the version, so re-reading an unchanged value does not
        // invalidate delta state.
        if (previous == null || previous != value) {
            rankingDirty = true;
            version++;
            changeLog.record(version, uuid);
        }
    }

    // --- ranking -----------------------------------------------------------

    /**
     * The current ranking, rebuilding it first if any value changed.
     */
    public Ranking ranking() {
        if (rankingDirty) {
            ranking = build();
            rankingDirty = false;
            // Must run while version still equals the version of the last change, so window
            // entries and exits land in the same slot.
            recordWindowChanges();
        }
        return ranking;
    }

    /**
     * Players whose value changed since snapshot version {@code lastSentVersion},
     * or {@code null} when a delta can not be trusted and the caller must fall
     * back to a full delivery.
     */
    public Set<UUID> changedSince(long lastSentVersion) {
        // Flushes first so entries and exits of the top window are in the log before it is read.
        ranking(); // flush: window changes must be in the log
        return changeLog.changedSince(lastSentVersion, version);
    }

    /**
     * Diff the new top-200 window against the previous one and log the players
     * that entered or left it.
     */
    private void recordWindowChanges() {
        List<Ranking.Row> rows = ranking.rows();
        int limit = Math.min(RankingV2Codec.MAX_ROWS, rows.size());
        Set<UUID> next = new HashSet<>(Math.max(16, limit * 2));
        for (int i = 0; i < limit; i++) next.add(rows.get(i).uuid());
        for (UUID uuid : sendWindow) {
            if (!next.contains(uuid)) changeLog.record(version, uuid);
        }
        for (UUID uuid : next) {
            if (!sendWindow.contains(uuid)) changeLog.record(version, uuid);
        }
        sendWindow = next;
    }

    private Ranking build() {
        long total = 0L;
        List<Ranking.Row> rows = new ArrayList<>(values.size());
        for (Map.Entry<UUID, Long> entry : values.entrySet()) {
            UUID uuid = entry.getKey();
            // Excluded players are left out of both the rows and the total.
            if (StatsStore.isExcluded(uuid)) continue;
            long value = entry.getValue();
            total += value;
            // Zero values add nothing to the total and are not ranked, so rankOf returns -1 for
            // them.
            if (value != 0L) rows.add(new Ranking.Row(uuid, value));
        }
        rows.sort(Ranking.ORDER);
        Map<UUID, Integer> ranks = new HashMap<>(Math.max(16, rows.size() * 2));
        for (int i = 0; i < rows.size(); i++) {
            ranks.put(rows.get(i).uuid(), i + 1);
        }
        return new Ranking(
            Collections.unmodifiableList(rows),
            Collections.unmodifiableMap(ranks),
            total
        );
    }
}
