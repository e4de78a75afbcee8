/*
 * Maps player UUID strings to names, from a usercache.json file when one is found and otherwise
 * from the server's user cache through UserCacheCompat. init probes and loads on the calling
 * thread. refreshIfChanged first applies Result values queued in PENDING, then submits at most one
 * background check: it compares the watched file's mtime, or, while nothing is watched, reprobes
 * the candidate paths at most once per PROBE_INTERVAL_MS. The worker only returns Results, and
 * apply, run by init and refreshIfChanged, writes the shared fields. shutdown drops queued results
 * and stops the worker, and a later submit builds a new one.
 */
package com.obdevel.hikariscoreboard.profile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdevel.hikariscoreboard.HikariscoreboardMod;
import com.obdevel.hikariscoreboard.compat.ServerCompat;
import com.obdevel.hikariscoreboard.compat.UserCacheCompat;
import com.obdevel.hikariscoreboard.log.HikariLog;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * 段階読み込み方式の usercache.json リゾルバ。
 *
 * <p>本クラスは以下の優先順位で解決する:
 * <ol>
 *   <li>ファイルが存在すれば watch 対象に設定（tick ごとに mtime をチェック）</li>
 *   <li>ファイルが存在しなければ vanilla の {@code PlayerManager#getUserCache} に委譲</li>
 *   <li>周期的に存在確認し、新規出現すれば自動的に切り替え</li>
 * </ol>
 * </p>
 */
public final class UsercacheReader {
    private static final Gson GSON = new Gson();
    /**
     * Immutable map from the last successful read, keyed by the uuid text as written in the file.
     * apply swaps the whole reference, so lookup sees either the old map or the new one. It stays
     * empty until a file loads.
     */
    private static volatile Map<String, String> fileNames = Map.of();
    /** vanilla の UserCache から解決した名前のキャッシュ。 */
    private static final Map<String, String> RESOLVED = new ConcurrentHashMap<>();
    /**
     * Null means no file is watched, which makes refreshIfChanged probe candidates instead of
     * checking mtime.
     */
    private static volatile Path watchedPath;
    private static volatile long lastMtimeMs = -1L;
    private static long lastProbeAtMs = 0L;
    private static volatile MinecraftServer cachedServer;
    /** 「見つからない」旨の探索パスログを 1 回だけ出すためのフラグ。 */
    private static final AtomicBoolean LOGGED_NOT_FOUND = new AtomicBoolean(false);
    /**
     * Delay between probes while no file is watched; a watched file is checked on every refresh
     * call that finds no check in flight.
     */
    private static final long PROBE_INTERVAL_MS = 60_000L;

    // daemon single-thread executor。I/O を伴う検査は tick スレッド外で行う。
    private static volatile ExecutorService loader;
    /** Worker thread -> tick 境界へ解決結果を渡す FIFO キュー。 */
    private static final Queue<Result> PENDING = new ConcurrentLinkedQueue<>();
    /** 同時に複数回提出しないための in-flight フラグ。 */
    private static final AtomicBoolean CHECK_RUNNING = new AtomicBoolean(false);

    /**
     * NONE means nothing changes, LOADED carries a new name map, and LOST means the watched file
     * could not be stat'ed.
     */
    private enum Kind { NONE, LOADED, LOST }

    /** ワーカーから tick 側へ返す結果パケット。 */
    private record Result(Kind kind, Path path, long mtime, Map<String, String> names) {
        static final Result NONE = new Result(Kind.NONE, null, -1L, null);
        static final Result LOST = new Result(Kind.LOST, null, -1L, null);
        static Result loaded(Path p, long mt, Map<String, String> m) {
            return new Result(Kind.LOADED, p, mt, m);
        }
    }

    private UsercacheReader() {
    }

    /**
     * Runs probe and read synchronously, so it blocks on file I/O. Recording lastProbeAtMs here
     * keeps refreshIfChanged from reprobing for the next 60 seconds when no file was found.
     */
    public static void init(MinecraftServer server) {
        cachedServer = server;
        Path resolved = probe(candidatePaths(server));
        lastProbeAtMs = System.currentTimeMillis();
        if (resolved == null) {
            HikariLog.warn("[HikariScoreBoard] usercache.json not found. Falling back to vanilla getUserCache().");
            return;
        }
        HikariLog.info("[HikariScoreBoard] Found usercache.json: {}", resolved);
        apply(read(resolved));
    }

    /**
     * tick 境界でのチェック。mtime 確認は I/O を伴うため worker へオフロードする。
     * 直前のチェックが未完了の場合は提出を見送り、次の tick に再試行する。
     */
    public static void refreshIfChanged(MinecraftServer server) {
        cachedServer = server;
        // 直前に worker が出した解決結果を反映する
        Result r;
        // Drains everything queued, oldest first, so when several LOADED results are waiting the
        // newest one stays applied.
        while ((r = PENDING.poll()) != null) {
            apply(r);
        }
        // At most one check runs at a time; the worker task resets the flag in its finally block.
        if (!CHECK_RUNNING.compareAndSet(false, true)) {
            return; // 前回のチェックが未完了: 今回のリクエストは見送る
        }
        Path path = watchedPath;
        Path[] candidates = null;
        if (path == null) {
            long now = System.currentTimeMillis();
            // With the last probe at 0 ms, a call at 30000 ms returns here and a call at 60000 ms
            // probes again.
            if (now - lastProbeAtMs < PROBE_INTERVAL_MS) {
                CHECK_RUNNING.set(false);
                return;
            }
            lastProbeAtMs = now;
            candidates = candidatePaths(server);
        }
        final long fMtime = lastMtimeMs;
        final Path[] fCandidates = candidates;
        // Every run queues exactly one Result, NONE included, and the next refreshIfChanged call
        // applies it.
        boolean accepted = submit(() -> {
            try {
                PENDING.add(check(path, fMtime, fCandidates));
            } finally {
                CHECK_RUNNING.set(false);
            }
        });
        if (!accepted) {
            // executor 停止などで提出に失敗した場合は in-flight フラグを戻す
            CHECK_RUNNING.set(false);
        }
    }

    /**
     * Checks the file map first, then cached fallback names, then the server user cache. Keys use
     * UUID.toString, which is lowercase with hyphens, and read only trims file entries, so a file
     * entry matches only when written in that form. Only non-null fallback answers are cached, so
     * a miss queries the server again on every call.
     */
    public static String lookup(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String key = uuid.toString();
        String fromFile = fileNames.get(key);
        if (fromFile != null) {
            return fromFile;
        }
        String fromResolved = RESOLVED.get(key);
        if (fromResolved != null) {
            return fromResolved;
        }
        String result = lookupVanillaUserCache(uuid);
        if (result != null) {
            RESOLVED.put(key, result);
        }
        return result;
    }

    public static int size() {
        return fileNames.size() + RESOLVED.size();
    }

    /**
     * サーバ停止時に保留中の結果と executor を解放する。
     * 実行中の task はキャンセル扱いとする。
     */
    public static void shutdown() {
        PENDING.clear();
        CHECK_RUNNING.set(false);
        ExecutorService ex = loader;
        if (ex != null) {
            ex.shutdownNow();
            loader = null;
        }
        cachedServer = null;
    }

    /**
     * Prefers the server recorded by init or refreshIfChanged, and falls back to
     * HikariscoreboardMod.getServer, for example after shutdown cleared it. Any exception from the
     * lookup becomes null.
     */
    private static String lookupVanillaUserCache(UUID uuid) {
        try {
            MinecraftServer s = cachedServer;
            if (s == null) {
                s = HikariscoreboardMod.getServer();
            }
            if (s == null) {
                return null;
            }
            return UserCacheCompat.nameByUuid(s, uuid);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * LOADED swaps in the new map and clears RESOLVED, so file names take precedence over fallback
     * answers again. LOST only drops the watch, keeping the old names served while
     * refreshIfChanged returns to probing, at once if the last probe is over a minute old.
     */
    private static void apply(Result r) {
        switch (r.kind()) {
            case LOADED -> {
                fileNames = r.names();
                watchedPath = r.path();
                lastMtimeMs = r.mtime();
                RESOLVED.clear();
                HikariLog.info("[HikariScoreBoard] Loaded {} names from usercache.json ({}).",
                        fileNames.size(), r.path());
            }
            case LOST -> {
                watchedPath = null;
                lastMtimeMs = -1L;
            }
            default -> { }
        }
    }

    /**
     * Builds five candidates in search order: run directory, its parent, worldRoot, its parent and
     * its grandparent. An entry is null where that parent doesn't exist. With worldRoot
     * /srv/mc/world, the last three are /srv/mc/world/usercache.json, /srv/mc/usercache.json and
     * /srv/usercache.json.
     */
    private static Path[] candidatePaths(MinecraftServer server) {
        Path serverRoot = ServerCompat.runDirectory(server).toAbsolutePath().normalize();
        Path worldRoot = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        return new Path[]{
                serverRoot.resolve("usercache.json"),
                serverRoot.getParent() != null ? serverRoot.getParent().resolve("usercache.json") : null,
                worldRoot.resolve("usercache.json"),
                worldRoot.getParent() != null ? worldRoot.getParent().resolve("usercache.json") : null,
                worldRoot.getParent() != null && worldRoot.getParent().getParent() != null
                        ? worldRoot.getParent().getParent().resolve("usercache.json") : null,
        };
    }

    /**
     * worker スレッドで実行される検査本体。tick 側のフィールドへは書き込まず、
     * 解決結果を {@link Result} として返すだけにする（キュー経由で tick が反映）。
     */
    private static Result check(Path path, long knownMtime, Path[] candidates) {
        if (path == null) {
            Path newPath = probe(candidates);
            if (newPath == null) {
                return Result.NONE;
            }
            HikariLog.info("[HikariScoreBoard] usercache.json detected (deferred): {}", newPath);
            return read(newPath);
        }
        try {
            long mtime = Files.getLastModifiedTime(path).toMillis();
            if (mtime == knownMtime) {
                return Result.NONE;
            }
            return read(path);
        } catch (IOException ignored) {
            return Result.LOST;
        }
    }

    /**
     * Returns the first candidate that is a regular file. The searched paths are logged once per
     * run of misses, and a hit resets the flag so a later miss logs them again.
     */
    private static Path probe(Path[] candidates) {
        if (candidates == null) {
            return null;
        }
        for (Path c : candidates) {
            if (c != null && Files.isRegularFile(c)) {
                LOGGED_NOT_FOUND.set(false);
                return c;
            }
        }
        if (LOGGED_NOT_FOUND.compareAndSet(false, true)) {
            StringBuilder sb = new StringBuilder("[HikariScoreBoard] usercache.json not found. Searched paths:");
            for (Path c : candidates) {
                if (c != null) {
                    sb.append("\n  - ").append(c);
                }
            }
            HikariLog.info(sb.toString());
        }
        return null;
    }

    /**
     * Builds a fresh map from a JSON array. Entries that are not objects, lack uuid or name, or
     * are blank after trimming are skipped, and a repeated uuid keeps its last name. A value that
     * getAsString rejects throws, which fails the whole file.
     */
    private static Result read(Path path) {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonArray arr = GSON.fromJson(reader, JsonArray.class);
            Map<String, String> next = new HashMap<>();
            if (arr != null) {
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject obj = el.getAsJsonObject();
                    if (!obj.has("uuid") || !obj.has("name")) {
                        continue;
                    }
                    String uuidStr = obj.get("uuid").getAsString().trim();
                    String name = obj.get("name").getAsString().trim();
                    if (uuidStr.isBlank() || name.isBlank()) {
                        continue;
                    }
                    next.put(uuidStr, name);
                }
            }
            long mtime;
            try {
                mtime = Files.getLastModifiedTime(path).toMillis();
            } catch (IOException ignored) {
                mtime = System.currentTimeMillis();
            }
            return Result.loaded(path, mtime, Map.copyOf(next));
        } catch (IOException | RuntimeException ex) {
            HikariLog.warn("[HikariScoreBoard] Failed to load usercache.json: " + ex.getMessage());
            return Result.NONE;
        }
    }

    /** executor を（未生成・停止済みなら）生成して task を提出する。提出に失敗したら false を返す。 */
    private static synchronized boolean submit(Runnable task) {
        ExecutorService ex = loader;
        if (ex == null || ex.isShutdown()) {
            ex = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "hikariscoreboard-usercache");
                t.setDaemon(true);
                return t;
            });
            loader = ex;
        }
        try {
            ex.submit(task);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
