package com.obdevel.hikariscoreboard.index;

import com.obdevel.hikariscoreboard.compat.StatsCompat;
import com.obdevel.hikariscoreboard.log.HikariLog;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.storage.VanillaStatsReader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_3222;
import net.minecraft.class_3469;
import net.minecraft.server.MinecraftServer;

// Owns the per-stat StatIndex map, the background builder that reads offline players' stats
// files into each index's offline layer, and the retry queue for incomplete builds. The offline
// build never runs on the server thread.
public final class StatIndexes {
    // Distinct stats kept indexed at once, LRU-evicted.
    private static final int MAX_INDEXES = 128;
    // An index viewed this recently is pinned against eviction.
    private static final long VIEWER_PIN_MS = 10_000L;

    /**
     * Access order (true): every get() or put() moves the key to the tail, so iteration starts at
     * the least recently used index. The background build never touches this map; it reports
     * through RESULTS instead.
     */
    private static final Map<StatKey, StatIndex> INDEXES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Only ever incremented, starting from 1.
     */
    private static final AtomicLong CONFIG_EPOCH = new AtomicLong(1);

    /**
     * The set keeps keys in insertion order and holds each key once, so a key queued twice is
     * built once per pass.
     */
    private static final Set<StatKey> BUILD_QUEUE = new LinkedHashSet<>();
    /**
     * The background builder adds and the server thread polls, so this one queue is concurrent.
     */
    private static final Queue<BuildResult> RESULTS = new ConcurrentLinkedQueue<>();
    /**
     * Read and written only by the methods here, never by runBuild. At most one build is in flight
     * while it is true.
     */
    private static boolean buildRunning = false;
    // Bumped by shutdown(), so the result of a build still running from before it is dropped.
    private static long buildGeneration = 0L;
    // Incomplete build results park here and rejoin BUILD_QUEUE together once the retry
    // interval has passed.
    private static final Set<StatKey> RETRY_QUEUE = new LinkedHashSet<>();
    private static long retryAtMs = 0L;
    private static final long RETRY_INTERVAL_MS = 30_000L;
    // Why the last incomplete build gave up, and when. Null until a build has failed; cleared on
    // shutdown.
    private static String lastBuildError = null;
    private static long lastBuildErrorAtMs = 0L;
    // Non-indexable keys already warned about, so a refresh calling get() for one doesn't spam.
    private static final Set<StatKey> WARNED_NOT_INDEXABLE =
            ConcurrentHashMap.newKeySet();

    private static volatile ExecutorService builder;

    /**
     * keys is the whole key list of the pass, so a failed pass retries every key, including those
     * whose layer was read fully.
     */
    private record BuildResult(List<StatKey> keys, Map<StatKey, Map<UUID, Long>> layers,
                               boolean complete, String error, long generation) {}

    private StatIndexes() {}

    // Get the index for `key` on the server thread, creating it empty if new (creation marks every
    // online player dirty). Also kicks the offline build.
    public static StatIndex get(StatKey key, MinecraftServer server) {
        if (!key.indexable()) {
            // No real index exists for this key (see StatKey.indexable()). Callers that still ask
            // get a warn-once and an uncached empty index.
            if (WARNED_NOT_INDEXABLE.add(key)) {
                HikariLog.warn("[HikariScoreBoard] StatIndexes.get called with a non-indexable key: "
                        + key.type() + " (returning an empty index)");
            }
            // A fresh instance on every call, never stored, so it gets no dirty marks and no
            // offline layer.
            return new StatIndex(key);
        }
        StatIndex index = getOrCreate(key, server);
        startBuildIfIdle(server);
        return index;
    }

    // Create indexes for these keys and start an offline build if idle. Non-indexable keys are
    // skipped.
    public static void prefetch(Collection<StatKey> keys, MinecraftServer server) {
        for (StatKey key : keys) {
            if (!key.indexable()) {
                continue;
            }
            getOrCreate(key, server);
        }
        startBuildIfIdle(server);
    }

    // The one creation path shared by get() and prefetch. A new index marks every online player
    // dirty and is queued for an offline build.
    private static StatIndex getOrCreate(StatKey key, MinecraftServer server) {
        StatIndex existing = INDEXES.get(key);
        if (existing != null) {
            return existing;
        }
        StatIndex index = new StatIndex(key);
        // Put before evicting so the size check counts the new index. Passing it as `keep`
        // protects it even if every older entry is pinned.
        INDEXES.put(key, index);
        evictIfNeeded(key);
        // Marking online players dirty lets their live values fill the new index before any
        // offline layer arrives.
        for (class_3222 player : server.method_3760().method_14571()) {
            index.markDirty(player.method_5667());
        }
        BUILD_QUEUE.add(key);
        return index;
    }

    private static void evictIfNeeded(StatKey keep) {
        if (INDEXES.size() <= MAX_INDEXES) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<StatKey, StatIndex>> it = INDEXES.entrySet().iterator();
        // Walks from the least recently used end. Pinned entries are skipped, so the map can stay
        // above the cap. For example, 129 indexes all viewed in the last 10 s keep all 129.
        while (INDEXES.size() > MAX_INDEXES && it.hasNext()) {
            Map.Entry<StatKey, StatIndex> entry = it.next();
            StatKey evicted = entry.getKey();
            if (evicted.equals(keep) || now - entry.getValue().lastViewedAtMs() < VIEWER_PIN_MS) {
                continue;
            }
            it.remove();
            // Dropped from both queues so no build is spent on it. A layer for it from an
            // in-flight build is discarded in drainCompletedBuilds because INDEXES.get returns
            // null.
            BUILD_QUEUE.remove(evicted);
            RETRY_QUEUE.remove(evicted);
        }
    }

    public static long configEpoch() {
        return CONFIG_EPOCH.get();
    }

    public static void bumpConfigEpoch() {
        CONFIG_EPOCH.incrementAndGet();
    }

    // A player's stat changed: mark them dirty in every index.
    public static void markPlayerDirty(UUID uuid) {
        for (StatIndex index : INDEXES.values()) {
            index.markDirty(uuid);
        }
    }

    // Every value may have changed with no per-player event, so mark every index's ranking dirty.
    public static void markAllRankingsDirty() {
        for (StatIndex index : INDEXES.values()) {
            index.markRankingDirty();
        }
    }

    // A player left: let every index freeze that player's values.
    public static void onPlayerLeave(class_3222 player) {
        for (StatIndex index : INDEXES.values()) {
            index.freezeOnLeave(player);
        }
    }

    // Server thread: absorb finished offline builds, requeue due retries, then start a new build
    // if idle.
    public static void drainCompletedBuilds(MinecraftServer server) {
        long now = System.currentTimeMillis();
        BuildResult result;
        while ((result = RESULTS.poll()) != null) {
            if (result.generation() != buildGeneration) continue;
            // Only one build runs at a time, so any result ends it.
            buildRunning = false;
            for (Map.Entry<StatKey, Map<UUID, Long>> entry : result.layers().entrySet()) {
                StatIndex index = INDEXES.get(entry.getKey());
                if (index != null) {
                    // An incomplete layer is still merged; the retry below re-walks it.
                    index.applyOfflineLayer(entry.getValue(), result.complete());
                }
            }
            if (!result.complete()) {
                // The build failed this pass: park its whole key set and retry it together once
                // the interval has passed.
                RETRY_QUEUE.addAll(result.keys());
                // Each incomplete result pushes the deadline out. A failure at 100000 ms retries
                // at 130000 ms or later, but only when this method next runs.
                retryAtMs = now + RETRY_INTERVAL_MS;
                lastBuildError = result.error();
                lastBuildErrorAtMs = now;
            }
        }
        if (!RETRY_QUEUE.isEmpty() && now >= retryAtMs) {
            // Only keys that are still indexed rejoin the build queue.
            for (StatKey key : RETRY_QUEUE) {
                if (INDEXES.containsKey(key)) {
                    BUILD_QUEUE.add(key);
                }
            }
            // Keys evicted while parked are dropped here.
            RETRY_QUEUE.clear();
        }
        startBuildIfIdle(server);
    }

    private static void startBuildIfIdle(MinecraftServer server) {
        if (buildRunning || BUILD_QUEUE.isEmpty()) {
            return;
        }
        // Warm the stat objects on the server thread so the background build below never has to
        // construct one itself.
        StatsCompat.warmUpStatObjects();
        // Snapshot, then clear: keys queued while this build runs wait for the next pass.
        List<StatKey> keys = new ArrayList<>(BUILD_QUEUE);
        BUILD_QUEUE.clear();
        buildRunning = true;
        // Resolve the stats directory here so the background thread only gets the path.
        Path statsDir = VanillaStatsReader.statsDirOf(server);
        long generation = buildGeneration;
        if (!submit(() -> runBuild(server, statsDir, keys, generation))) {
            // Scheduling failed, so the keys go back and the idle flag is cleared; the next call
            // tries again.
            BUILD_QUEUE.addAll(keys);
            buildRunning = false;
        }
    }

    // One pass over the offline stats files, building a layer per requested key. Background
    // thread. A result is always reported; a failed pass is reported as incomplete together with
    // whatever it had read so far.
    private static void runBuild(MinecraftServer server, Path statsDir, List<StatKey> keys, long generation) {
        Map<StatKey, Map<UUID, Long>> layers = new HashMap<>();
        // Set to true only after every file was read.
        boolean complete = false;
        String error = null;
        try {
            List<ScoreboardManager.PlayerSettings> settings = new ArrayList<>(keys.size());
            for (StatKey key : keys) {
                // A layer exists for each key before any file is read, so even a pass that fails
                // early reports an entry per key.
                layers.put(key, new HashMap<>());
                settings.add(key.settings());
            }
            Set<UUID> uuids = VanillaStatsReader.listStatsFileUuids(statsDir);
            for (UUID uuid : uuids) {
                class_3469 handler = VanillaStatsReader.openOfflineUncached(server, statsDir, uuid);
                if (handler == null) {
                    continue; // unreadable file, skipped
                }
                for (int i = 0; i < keys.size(); i++) {
                    // Each stats file is opened once per pass, however many keys are being built.
                    layers.get(keys.get(i)).put(uuid,
                            VanillaStatsReader.valueOf(handler, settings.get(i)));
                }
            }
            complete = true;
        } catch (Throwable t) {
            error = String.valueOf(t);
            HikariLog.warn("[HikariScoreBoard] Offline stat index build failed (will retry): " + t);
        } finally {
            // Always posted. Without it, buildRunning would never be cleared and no further build
            // would start.
            RESULTS.add(new BuildResult(keys, layers, complete, error, generation));
        }
    }

    // Lazy single-thread daemon executor, recreated if it was shut down.
    private static boolean submit(Runnable task) {
        ExecutorService executor = builder;
        // Also covers an executor stopped by shutdown(); the next build gets a fresh one.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable, "hikariscoreboard-statindex");
                // Daemon, so a running build never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            });
            builder = executor;
        }
        try {
            executor.submit(task);
            return true;
        } catch (RuntimeException e) {
            HikariLog.warn("[HikariScoreBoard] Could not schedule stat index build: " + e.getMessage());
            return false;
        }
    }

    // Server stopping: drop everything and stop the builder.
    public static void shutdown() {
        INDEXES.clear();
        BUILD_QUEUE.clear();
        RETRY_QUEUE.clear();
        RESULTS.clear();
        buildRunning = false;
        buildGeneration++;
        lastBuildError = null;
        lastBuildErrorAtMs = 0L;
        ExecutorService executor = builder;
        if (executor != null) {
            // Interrupts a build that is running.
            executor.shutdownNow();
            builder = null;
        }
    }

    public static int size() {
        return INDEXES.size();
    }

    public static int maxIndexes() {
        return MAX_INDEXES;
    }

    public static Map<StatKey, StatIndex> snapshot() {
        // A copy of the map; the StatIndex values are the same live objects.
        return new LinkedHashMap<>(INDEXES);
    }

    /** Where a cached index stands in the offline-warming pipeline. */
    public enum OfflineState {
        /** Offline layer built. */
        LOADED,
        /** Queued for an offline build, not yet scheduled. */
        QUEUED,
        /** An offline build is running right now. */
        BUILDING,
        /** Last build came back incomplete; waiting out the retry interval. */
        RETRY,
        /** Nothing in the build or retry queue. */
        IDLE,
    }

    /** Snapshotted alongside its index for a status readout — purely display, no effect on builds. */
    public static OfflineState offlineStateOf(StatKey key, StatIndex index) {
        // BUILDING is reported for any unloaded, unqueued key while any build runs, even one not
        // in that build's key list.
        if (index.offlineLoaded()) {
            return OfflineState.LOADED;
        }
        if (RETRY_QUEUE.contains(key)) {
            return OfflineState.RETRY;
        }
        if (BUILD_QUEUE.contains(key)) {
            return OfflineState.QUEUED;
        }
        if (buildRunning) {
            return OfflineState.BUILDING;
        }
        return OfflineState.IDLE;
    }

    // Build and retry pipeline state.
    public static int buildQueueSize() {
        return BUILD_QUEUE.size();
    }

    public static boolean buildRunning() {
        return buildRunning;
    }

    public static int retryQueueSize() {
        return RETRY_QUEUE.size();
    }

    public static long retryAtMs() {
        return retryAtMs;
    }

    public static String lastBuildError() {
        return lastBuildError;
    }

    public static long lastBuildErrorAtMs() {
        return lastBuildErrorAtMs;
    }
}
