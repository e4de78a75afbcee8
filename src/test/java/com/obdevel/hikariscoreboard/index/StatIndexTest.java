/*
 * Exercises StatIndex, which keeps one value per player for a stat, a version that rises only on
 * real changes, a log of which players changed at each version, and a ranking in descending value
 * order. Values come from putValue, from an offline layer that never overwrites a stored value, or
 * from refresh and freezeOnLeave reading live players.
 */
package com.obdevel.hikariscoreboard.index;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import com.obdevel.hikariscoreboard.storage.StatsStore;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3442;
import net.minecraft.class_3445;
import net.minecraft.class_3468;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatIndexTest {
    /**
     * JUnit builds a new test instance per method, so every test starts with an empty DEATHS
     * index.
     */
    private final StatIndex idx = new StatIndex(new StatKey(StatType.DEATHS, ""));
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @Test
    void onlyRealChangesBumpVersionAndDeltasFollowThem() {
        long v0 = idx.version();
        idx.putValue(a, 10);
        idx.putValue(a, 10);
        assertEquals(v0 + 1, idx.version(), "re-reading an unchanged value must not bump");
        long seen = idx.version();
        idx.ranking();
        idx.putValue(b, 5);
        assertEquals(Set.of(b), idx.changedSince(seen));
        long before = idx.version();
        // Marking the ranking dirty is logged as a barrier, so a delta spanning it is null while a
        // window starting at the current version is empty.
        idx.markRankingDirty();
        assertNull(idx.changedSince(before), "structural change forces a full delivery");
        assertEquals(Set.of(), idx.changedSince(idx.version()));
    }

    @Test
    void playersLeavingOrEnteringTopWindowAreLogged() {
        UUID lowest = null;
        // Values 100 to 299 fill the top window of 200; raising a to 1000 pushes the player at 100
        // out, and dropping a to 0 lets that player back in, so both are logged each time.
        for (int i = 0; i < 200; i++) {
            UUID u = UUID.randomUUID();
            if (i == 0) lowest = u;
            idx.putValue(u, 100 + i);
        }
        idx.ranking();
        long v = idx.version();
        idx.putValue(a, 1000);
        assertEquals(Set.of(a, lowest), idx.changedSince(v));
        long v2 = idx.version();
        idx.putValue(a, 0);
        assertEquals(Set.of(a, lowest), idx.changedSince(v2), "re-entry without a value change");
    }

    @Test
    void rankingOrdersTiesByUuidSkipsZeroAndExcluded() {
        UUID lo = new UUID(0, 1), hi = new UUID(0, 2), zero = UUID.randomUUID();
        idx.putValue(hi, 7);
        idx.putValue(lo, 7);
        idx.putValue(a, 9);
        idx.putValue(zero, 0);
        Ranking r = idx.ranking();
        assertEquals(List.of(a, lo, hi), r.rows().stream().map(Ranking.Row::uuid).toList());
        // Ties fall back to UUID order and the zero player gets rank -1; the total sums ranked
        // values, 9 + 7 + 7 = 23, and once a is blocked and the ranking rebuilt, 7 + 7 = 14.
        assertEquals(List.of(1, 2, 3, -1), List.of(r.rankOf(a), r.rankOf(lo), r.rankOf(hi), r.rankOf(zero)));
        assertEquals(23, r.total());
        StatsStore.addBlockedPlayer(a);
        try {
            idx.markRankingDirty();
            r = idx.ranking();
            assertEquals(List.of(lo, hi), r.rows().stream().map(Ranking.Row::uuid).toList());
            assertEquals(14, r.total());
            assertEquals(0, r.valueOf(a));
        } finally {
            StatsStore.removeBlockedPlayer(a);
        }
    }

    @Test
    void offlineLayerNeverOverridesStoredValues() {
        idx.putValue(a, 5);
        long v = idx.version();
        // a keeps its stored 5 while b, absent, takes 3; a partial layer leaves offlineLoaded
        // false.
        idx.applyOfflineLayer(Map.of(a, 99L, b, 3L), false);
        assertEquals(5, idx.ranking().valueOf(a));
        assertEquals(3, idx.ranking().valueOf(b));
        assertFalse(idx.offlineLoaded());
        assertNull(idx.changedSince(v), "a layer is logged as a barrier");
        long v2 = idx.version();
        idx.applyOfflineLayer(Map.of(a, 1L), true);
        assertTrue(idx.offlineLoaded());
        assertEquals(v2 + 1, idx.version(), "first complete pass bumps even when adding nothing");
        // A second complete layer neither bumps the version nor overrides b.
        idx.applyOfflineLayer(Map.of(b, 1L), true);
        assertEquals(v2 + 1, idx.version());
        assertEquals(3, idx.ranking().valueOf(b));
    }

    @Test
    void refreshReadsOnlineDirtyPlayersAndFreezeDropsPending(@TempDir Path tmp) {
        MinecraftServer server = new MinecraftServer(tmp, l -> {});
        class_3442 stats = new class_3442(server, tmp.resolve("none.json"));
        class_3222 p = new class_3222(server, new class_3218(server), a, "A", stats);
        server.method_3760().addPlayer(p);
        class_3445<?> deaths = class_3468.field_15419.method_14956(class_3468.field_15421);
        stats.method_15023(p, deaths, 4);
        idx.putValue(b, 8);
        // Marking a twice counts once; refresh reads only the online player, and freezeOnLeave
        // reads the departing player's final 6 and clears its pending mark.
        idx.markDirty(a);
        idx.markDirty(b);
        idx.markDirty(a);
        assertEquals(2, idx.pendingDirtyCount());
        idx.refresh(server);
        assertEquals(0, idx.pendingDirtyCount());
        assertEquals(4, idx.ranking().valueOf(a));
        assertEquals(8, idx.ranking().valueOf(b), "offline player keeps the stored value");
        stats.method_15023(p, deaths, 6);
        idx.markDirty(a);
        server.method_3760().removePlayer(p);
        idx.freezeOnLeave(p);
        assertEquals(0, idx.pendingDirtyCount());
        assertEquals(6, idx.ranking().valueOf(a));
    }
}
