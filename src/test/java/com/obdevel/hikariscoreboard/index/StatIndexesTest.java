/*
 * Tests StatIndexes, the shared cache of StatIndex objects by key: get and prefetch create
 * indexes, offline layers are built in the background from the per-player JSON files in
 * world/stats and merged when drainCompletedBuilds runs, the least recently used unpinned index is
 * evicted past maxIndexes, and a failed build parks keys for a delayed retry.
 */
package com.obdevel.hikariscoreboard.index;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.index.StatIndexes.OfflineState;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3442;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatIndexesTest {
    @TempDir Path tmp;
    MinecraftServer server;
    Path statsDir;

    @BeforeEach
    void setUp() throws Exception {
        // The cache is static, so each test starts from and ends with shutdown, which the last
        // test shows empties it.
        StatIndexes.shutdown();
        server = new MinecraftServer(tmp, l -> {});
        statsDir = Files.createDirectories(tmp.resolve("world/stats"));
    }

    @AfterEach
    void tearDown() throws Exception {
        settle();
        StatIndexes.shutdown();
    }

    /**
     * Polls every 10 ms for up to five seconds, draining finished builds on the test thread, until
     * no build runs or waits.
     */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(10);
            StatIndexes.drainCompletedBuilds(server);
        } while ((StatIndexes.buildRunning() || StatIndexes.buildQueueSize() > 0) && System.currentTimeMillis() < end);
    }

    private static StatKey mob(int i) {
        return new StatKey(StatType.MOB_KILL, "m" + i);
    }

    @Test
    void getCreatesOnceMarksOnlineDirtyAndMergesOfflineLayer() throws Exception {
        UUID offline = UUID.randomUUID(), online = UUID.randomUUID();
        // The offline player's file holds 3 zombie kills, and only the online player is marked
        // dirty when the index is created.
        Files.writeString(statsDir.resolve(offline + ".json"), "{\"stats\":{\"minecraft:killed\":{\"minecraft:zombie\":3}}}");
        server.method_3760().addPlayer(new class_3222(server, new class_3218(server), online, "On",
                new class_3442(server, tmp.resolve("x.json"))));
        StatKey key = new StatKey(StatType.MOB_KILL, "zombie");
        StatIndex idx = StatIndexes.get(key, server);
        assertSame(idx, StatIndexes.get(new StatKey(StatType.MOB_KILL, "zombie"), server));
        assertEquals(1, idx.pendingDirtyCount());
        settle();
        assertTrue(idx.offlineLoaded());
        assertEquals(OfflineState.LOADED, StatIndexes.offlineStateOf(key, idx));
        assertEquals(3, idx.ranking().valueOf(offline));
        StatKey ping = new StatKey(StatType.PING, "");
        // PING is not indexable, so each get builds a fresh index and only the zombie key stays
        // cached.
        assertNotSame(StatIndexes.get(ping, server), StatIndexes.get(ping, server));
        assertEquals(1, StatIndexes.size(), "non-indexable keys are never cached");
    }

    @Test
    void evictionSkipsPinnedAndRecentlyUsedIndexes() throws Exception {
        List<StatKey> keys = new ArrayList<>();
        for (int i = 0; i < StatIndexes.maxIndexes(); i++) keys.add(mob(i));
        StatIndexes.prefetch(keys, server);
        // mob(0) is pinned by a recent view and mob(1) is touched by get, so adding mob(500) past
        // the cap evicts mob(2), the oldest of the rest.
        StatIndexes.snapshot().get(mob(0)).markViewed(System.currentTimeMillis());
        StatIndexes.get(mob(1), server);
        StatIndexes.prefetch(List.of(mob(500)), server);
        Set<StatKey> held = StatIndexes.snapshot().keySet();
        assertEquals(StatIndexes.maxIndexes(), held.size());
        assertTrue(held.containsAll(List.of(mob(0), mob(1), mob(500))));
        assertFalse(held.contains(mob(2)), "least recently used unpinned index goes first");
        long now = System.currentTimeMillis();
        // With every index viewed just now, nothing may be evicted and the cache grows past its
        // cap.
        StatIndexes.snapshot().values().forEach(i -> i.markViewed(now));
        StatIndexes.prefetch(List.of(mob(501)), server);
        assertEquals(StatIndexes.maxIndexes() + 1, StatIndexes.size(), "all pinned: cap may be exceeded");
    }

    @Test
    void failedBuildParksKeysUntilRetryAndOtherKeysStillBuild() throws Exception {
        // An unreadable stats file makes the offline build fail, putting k1 in RETRY with a retry
        // time at least 30 seconds out.
        Path bad = statsDir.resolve(UUID.randomUUID() + ".json");
        Files.write(bad, new byte[]{'{', (byte) 0xFF, (byte) 0xFE});
        StatKey k1 = mob(1), k2 = mob(2);
        StatIndex i1 = StatIndexes.get(k1, server);
        long t0 = System.currentTimeMillis();
        settle();
        assertNotNull(StatIndexes.lastBuildError());
        assertFalse(i1.offlineLoaded());
        assertEquals(OfflineState.RETRY, StatIndexes.offlineStateOf(k1, i1));
        assertTrue(StatIndexes.retryAtMs() >= t0 + 30_000L);
        StatIndexes.drainCompletedBuilds(server);
        assertEquals(1, StatIndexes.retryQueueSize(), "no retry before the interval");
        assertEquals(0, StatIndexes.buildQueueSize());
        // With the bad file gone, k2 still builds, but k1 stays parked until its retry time.
        Files.delete(bad);
        StatIndex i2 = StatIndexes.get(k2, server);
        settle();
        assertTrue(i2.offlineLoaded());
        assertEquals(OfflineState.RETRY, StatIndexes.offlineStateOf(k1, i1));
        StatIndexes.shutdown();
        assertNull(StatIndexes.lastBuildError());
        assertEquals(0, StatIndexes.retryQueueSize());
        assertEquals(0, StatIndexes.size());
    }
}
