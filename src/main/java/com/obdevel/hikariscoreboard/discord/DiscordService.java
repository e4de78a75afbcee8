package com.obdevel.hikariscoreboard.discord;

import com.obdevel.hikariscoreboard.index.Ranking;
import com.obdevel.hikariscoreboard.index.RankingNames;
import com.obdevel.hikariscoreboard.index.StatIndex;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.log.HikariLog;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.storage.RankingEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageHistory;
import net.dv8tion.jda.api.entities.channel.concrete.ForumChannel;
import net.dv8tion.jda.api.entities.channel.concrete.ThreadChannel;
import net.dv8tion.jda.api.entities.channel.forums.ForumPost;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.NotNull;

/**
 * Primary-only Discord bot. Publishes leaderboards as forum posts (50 entries/page).
 *
 * <p>Thread state persisted at {@code world/data/hikariscoreboard/discord_threads.properties}.
 * Messages updated in-place by ID; new pages added as needed.
 */
public final class DiscordService {

    private DiscordService() {}

    // Fixed stats published on every interval cycle.
    private static final List<ScoreboardManager.StatType> FIXED_STATS = List.of(
            ScoreboardManager.StatType.BLOCKS_MINED,
            ScoreboardManager.StatType.BLOCKS_PLACED,
            ScoreboardManager.StatType.ORES_MINED,
            ScoreboardManager.StatType.VILLAGER_TRADES,
            ScoreboardManager.StatType.HOSTILE_KILLS,
            ScoreboardManager.StatType.DEATHS,
            ScoreboardManager.StatType.CRAFTING_COUNT
    );

    private static final AtomicReference<JDA> JDA_REF = new AtomicReference<>();
    private static final AtomicLong LAST_PUBLISH_AT = new AtomicLong(0L);
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    // Set after sync completes so ticks before that are no-ops.
    private static final AtomicBoolean SYNC_DONE = new AtomicBoolean(false);

    // key = stateKey(type, subId) → ThreadState
    private static final Map<String, ThreadState> THREAD_STATES = new ConcurrentHashMap<>();

    private static volatile ExecutorService PUBLISH_EXECUTOR;
    private static volatile MinecraftServer SERVER;
    private static final AtomicBoolean SHUTTING_DOWN = new AtomicBoolean(false);
    private static final long SNAPSHOT_TIMEOUT_MS = 10_000L;

    private static volatile Path THREAD_STATE_PATH;

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final ZoneId JAPAN_ZONE = ZoneId.of("Asia/Tokyo");
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

    // Discord message limit is 2000 chars; keep 100 chars headroom. Triple-backticks are 6 chars.
    private static final int MAX_CHARS = 1_900;
    private static final int PAGE_SIZE = 50; // Maximum players per message/page
    private static final long INDEX_READY_TIMEOUT_MS = 60_000L;
    private static final long IMMEDIATE_REFRESH_COOLDOWN_MS = 60_000L;
    private static final AtomicLong LAST_IMMEDIATE_REFRESH_AT = new AtomicLong(0L);
    private static final int EDIT_FAILURE_RESEND_THRESHOLD = 3;

    public static void start(MinecraftServer server) {
        DiscordConfig cfg = DiscordConfig.get();
        if (!cfg.enabled) return;
        if (!cfg.primary) {
            HikariLog.info("Discord enabled but primary=false; skipping bot start on this server.");
            return;
        }
        String resolvedToken = cfg.resolveToken();
        if (resolvedToken == null || resolvedToken.isBlank()) {
            HikariLog.warn("Discord enabled but token is empty; skipping start(). Set env var HIKARI_DISCORD_TOKEN or create discord_token.txt.");
            return;
        }
        if (!STARTED.compareAndSet(false, true)) return;

        SERVER = server;
        SHUTTING_DOWN.set(false);
        THREAD_STATE_PATH = server.method_27050(class_5218.field_24188)
                .resolve("data").resolve("hikariscoreboard").resolve("discord_threads.properties");
        THREAD_STATES.clear();
        loadThreadStates();
        LAST_PUBLISH_AT.set(System.currentTimeMillis());
        PUBLISH_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "HikariDiscord-Publisher");
            t.setDaemon(true);
            return t;
        });

        // Do everything on the background executor — tick() skips publishing until
        // SYNC_DONE is set, which happens once the forum sync is complete.
        PUBLISH_EXECUTOR.submit(() -> {
            JDA jda = null;
            try {
                jda = JDABuilder.createLight(resolvedToken, GatewayIntent.GUILD_MESSAGES)
                        .addEventListeners(new SlashListener())
                        .build();
                jda.awaitReady();
                // /refresh is restricted to MANAGE_SERVER and only available in guilds.
                jda.updateCommands()
                        .addCommands(
                                Commands.slash("refresh", "Force refresh the HikariScoreBoard leaderboard")
                                        .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER))
                                        .setGuildOnly(true)
                        )
                        .queue();
                JDA_REF.set(jda);
                // stop() may have run while the bot was starting; then it never saw this client.
                if (SHUTTING_DOWN.get() && JDA_REF.compareAndSet(jda, null)) {
                    jda.shutdown();
                    return;
                }
                HikariLog.info("Discord bot started (forum mode)");
                syncThenPublish(jda, cfg);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                STARTED.set(false);
                // stop() interrupted the start before the client was stored, so it is shut down here.
                if (jda != null) jda.shutdownNow();
                HikariLog.warn("Discord: JDA init interrupted");
            } catch (Throwable t) {
                HikariLog.warn("Discord: failed to start JDA", t);
                STARTED.set(false);
                SYNC_DONE.set(true);
            }
        });
    }

    public static void stop() {
        SHUTTING_DOWN.set(true);
        ExecutorService ex = PUBLISH_EXECUTOR;
        if (ex != null) {
            ex.shutdown();
            try {
                if (!ex.awaitTermination(5, TimeUnit.SECONDS)) ex.shutdownNow();
            } catch (InterruptedException ie) {
                ex.shutdownNow();
                Thread.currentThread().interrupt();
            }
            PUBLISH_EXECUTOR = null;
        }
        saveThreadStatesNow();
        JDA jda = JDA_REF.getAndSet(null);
        if (jda != null) {
            // Drop pending requests before shutting JDA down.
            try { jda.cancelRequests(); } catch (Throwable ignored) {}
            try { jda.shutdown(); } catch (Throwable ignored) {}
        }
        STARTED.set(false);
        SYNC_DONE.set(false);
        LAST_PUBLISH_AT.set(0L);
        SERVER = null;
    }

    private static Leaderboard leaderboardOnMainThread(StatKey key, int limit, long deadline) {
        while (true) {
            IndexProbe probe = probeOnMainThread(key, limit);
            if (probe == null) return null;
            if (probe.ready()) return new Leaderboard(probe.top(), probe.total());
            if (SHUTTING_DOWN.get() || System.currentTimeMillis() >= deadline) return null;
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private static IndexProbe probeOnMainThread(StatKey key, int limit) {
        MinecraftServer server = SERVER;
        if (server == null || SHUTTING_DOWN.get()) return null;
        CompletableFuture<IndexProbe> future = new CompletableFuture<>();
        try {
            server.execute(() -> {
                try {
                    StatIndex index = StatIndexes.get(key, server);
                    index.refresh(server);
                    Ranking ranking = index.ranking();
                    future.complete(new IndexProbe(
                            index.offlineLoaded(),
                            RankingNames.top(ranking, limit),
                            ranking.total()
                    ));
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RuntimeException e) {
            HikariLog.warn("Discord: could not schedule snapshot on main thread: " + e.getMessage());
            return null;
        }
        try {
            return future.get(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            HikariLog.warn("Discord: snapshot computation failed: " + e.getMessage());
            return null;
        }
    }

    public static void tick() {
        DiscordConfig cfg = DiscordConfig.get();
        if (!cfg.enabled || !cfg.primary) return;
        JDA jda = JDA_REF.get();
        if (jda == null) return;
        if (!SYNC_DONE.get()) return; // wait until forum sync is complete before publishing

        long now = System.currentTimeMillis();
        long last = LAST_PUBLISH_AT.get();
        if (now - last < cfg.publishIntervalMs) return;

        ExecutorService ex = PUBLISH_EXECUTOR;
        if (ex == null || ex.isShutdown()) return;

        LAST_PUBLISH_AT.set(now);
        ex.submit(() -> publishAll(jda, cfg));
    }

    public static RefreshResult requestImmediateRefresh() {
        DiscordConfig cfg = DiscordConfig.get();
        if (!cfg.enabled || !cfg.primary) {
            return RefreshResult.UNAVAILABLE;
        }

        ExecutorService ex = PUBLISH_EXECUTOR;
        JDA jda = JDA_REF.get();
        if (ex == null || ex.isShutdown() || jda == null) {
            return RefreshResult.UNAVAILABLE;
        }

        long now = System.currentTimeMillis();
        long last = LAST_IMMEDIATE_REFRESH_AT.get();
        if (now - last < IMMEDIATE_REFRESH_COOLDOWN_MS) {
            return RefreshResult.COOLDOWN;
        }
        if (!LAST_IMMEDIATE_REFRESH_AT.compareAndSet(last, now)) {
            return RefreshResult.COOLDOWN;
        }

        LAST_PUBLISH_AT.set(now);
        ex.submit(() -> {
            try {
                if (!SYNC_DONE.get()) {
                    syncThenPublish(jda, cfg);
                } else {
                    publishAll(jda, cfg);
                }
            } catch (Throwable t) {
                HikariLog.warn("Discord: immediate refresh failed", t);
            }
        });
        return RefreshResult.QUEUED;
    }

    public static long immediateRefreshCooldownSeconds() {
        long elapsed = System.currentTimeMillis() - LAST_IMMEDIATE_REFRESH_AT.get();
        long remaining = IMMEDIATE_REFRESH_COOLDOWN_MS - elapsed;
        if (remaining <= 0L) return 0L;
        return (remaining + 999L) / 1000L;
    }

    /**
     * Called on the background executor after JDA is ready.
     * Phase 1: enumerate existing forum threads and match them to known stat keys by name.
     * Phase 2: call publishAll() which creates/updates threads (forum sync is already done).
     */
    private static void syncThenPublish(JDA jda, DiscordConfig cfg) {
        if (cfg.channelId == null || cfg.channelId.isBlank()) {
            HikariLog.warn("Discord: channelId is empty; skipping sync");
            SYNC_DONE.set(true);
            return;
        }
        ForumChannel forum = jda.getForumChannelById(cfg.channelId);
        if (forum == null) {
            HikariLog.warn("Discord: forum channel not found: " + cfg.channelId);
            SYNC_DONE.set(true);
            return;
        }

        // A false value means the corresponding JDA retrieve call threw; we're running
        // on partial data and must not delete any persisted state entries.
        boolean apiActiveOk = true;
        boolean archivedOk = true;

        LinkedHashMap<String, ThreadChannel> allThreads = new LinkedHashMap<>();

        // 1. Seed from JDA cache (cheap, no API call)
        for (ThreadChannel t : forum.getThreadChannels()) {
            allThreads.putIfAbsent(t.getId(), t);
        }

        // 2. Guild-wide active threads via API, filtered to this forum.
        try {
            List<ThreadChannel> active = forum.getGuild().retrieveActiveThreads().complete();
            active.stream()
                    .filter(t -> t.getParentChannel().getId().equals(forum.getId()))
                    .forEach(t -> allThreads.putIfAbsent(t.getId(), t));
        } catch (Exception e) {
            apiActiveOk = false;
            HikariLog.warn("Discord: retrieveActiveThreads failed: " + e.getMessage());
        }

        // 3. Forum-specific archived public threads.
        try {
            forum.retrieveArchivedPublicThreadChannels()
                    .forEachAsync(archivedThread -> {
                        allThreads.putIfAbsent(archivedThread.getId(), archivedThread);
                        return true;
                    })
                    .get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            archivedOk = false;
        } catch (Exception e) {
            archivedOk = false;
            HikariLog.warn("Discord: retrieveArchivedPublicThreadChannels failed: " + e.getMessage());
        }

        // Remove THREAD_STATES entries whose threadId no longer exists in Discord.
        // Skip the prune whenever any of the discovery APIs above failed — a partial
        // view of the forum is indistinguishable from "thread was deleted".
        if (apiActiveOk && archivedOk) {
            Set<String> existingIds = allThreads.keySet();
            THREAD_STATES.entrySet().removeIf(entry -> {
                boolean missing = !existingIds.contains(entry.getValue().threadId());
                if (missing) {
                    HikariLog.info("Discord: pruned missing thread [" + entry.getKey() + "]");
                }
                return missing;
            });
        } else {
            HikariLog.warn("Discord: skipping THREAD_STATES prune due to API failure (safe side)");
        }

        // Track matched keys locally. Threads are processed in insertion order so the
        // first match for a key becomes canonical and subsequent duplicates are warned about.
        Set<String> matchedKeys = new HashSet<>();
        for (Map.Entry<String, ThreadState> e : THREAD_STATES.entrySet()) {
            if (allThreads.containsKey(e.getValue().threadId())) {
                matchedKeys.add(e.getKey());
            }
        }

        for (ThreadChannel thread : allThreads.values()) {
            String key = findMatchingKey(thread);
            if (key == null) continue;
            if (matchedKeys.contains(key)) {
                ThreadState existing = THREAD_STATES.get(key);
                String existingId = existing != null ? existing.threadId() : "?";
                if (!thread.getId().equals(existingId)) {
                    HikariLog.warn("Discord: duplicate thread detected for [" + key + "] id=" + thread.getId()
                            + " (keeping id=" + existingId + "). Consider archiving/deleting the duplicate in Discord.");
                }
                continue;
            }
            List<String> msgIds = loadMessageIdsFromHistory(thread, key);
            THREAD_STATES.put(key, new ThreadState(thread.getId(), msgIds));
            matchedKeys.add(key);
            HikariLog.info("Discord: synced thread [" + key + "] -> " + thread.getId());
        }
        saveThreadStatesNow();
        HikariLog.info("Discord: sync complete. " + THREAD_STATES.size() + " thread(s) matched.");
        SYNC_DONE.set(true);

        // Now that forum state is synced, run the normal publish pass.
        publishAll(jda, cfg);
    }

    // Returns an existing forum thread whose name matches the canonical title,
    // without creating a new thread. Checks active forum threads first (cheap,
    // local cache), then guild-wide active threads, then the forum-side
    // archived-public list. Returns null when no match exists.
    private static ThreadChannel findExistingThreadByTitle(ForumChannel forum, String title, String stateKey) {
        for (ThreadChannel t : forum.getThreadChannels()) {
            if (title.equals(t.getName())) return t;
        }
        try {
            Optional<ThreadChannel> hit = forum.getGuild().retrieveActiveThreads().complete().stream()
                    .filter(t -> t.getParentChannel().getId().equals(forum.getId()))
                    .filter(t -> title.equals(t.getName()))
                    .findFirst();
            if (hit.isPresent()) return hit.get();
        } catch (Exception e) {
            HikariLog.warn("Discord: retrieveActiveThreads failed while adopting [" + stateKey + "]: " + e.getMessage());
        }
        try {
            AtomicReference<ThreadChannel> ref = new AtomicReference<>();
            forum.retrieveArchivedPublicThreadChannels()
                    .forEachAsync(thread -> {
                        if (title.equals(thread.getName())) {
                            ref.set(thread);
                            return false;
                        }
                        return true;
                    })
                    .get();
            ThreadChannel archived = ref.get();
            if (archived == null) return null;
            try {
                archived.getManager().setArchived(false).complete();
                ThreadChannel fresh = forum.getJDA().getThreadChannelById(archived.getId());
                return fresh != null ? fresh : archived;
            } catch (Exception e) {
                HikariLog.warn("Discord: unarchive failed while adopting [" + stateKey + "]: " + e.getMessage());
                return archived;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            HikariLog.warn("Discord: retrieveArchived failed while adopting [" + stateKey + "]: " + e.getMessage());
            return null;
        }
    }

    private static String findMatchingKey(ThreadChannel thread) {
        String name = thread.getName();
        for (ScoreboardManager.StatType type : FIXED_STATS) {
            if (threadTitle(type, null).equals(name)) return stateKey(type, null);
        }
        DiscordConfig cfg = DiscordConfig.get();
        for (String mobId : cfg.watchedMobs) {
            if (threadTitle(ScoreboardManager.StatType.MOB_KILL, mobId).equals(name))
                return stateKey(ScoreboardManager.StatType.MOB_KILL, mobId);
        }
        for (String itemId : cfg.watchedItems) {
            if (threadTitle(ScoreboardManager.StatType.ITEM_MINED, itemId).equals(name))
                return stateKey(ScoreboardManager.StatType.ITEM_MINED, itemId);
        }
        for (String blockId : cfg.watchedBlocks) {
            if (threadTitle(ScoreboardManager.StatType.BLOCK_PLACED, blockId).equals(name))
                return stateKey(ScoreboardManager.StatType.BLOCK_PLACED, blockId);
        }
        return null;
    }

    private static void publishAll(JDA jda, DiscordConfig cfg) {
        if (jda == null || cfg.channelId == null || cfg.channelId.isBlank()) return;
        ForumChannel forum = jda.getForumChannelById(cfg.channelId);
        if (forum == null) {
            HikariLog.warn("Discord forum channel not found: " + cfg.channelId);
            return;
        }

        prefetchIndexes(publishKeys(cfg));
        long deadline = System.currentTimeMillis() + INDEX_READY_TIMEOUT_MS;

        for (ScoreboardManager.StatType type : FIXED_STATS)
            publishStatSync(forum, cfg, type, null, deadline);

        for (String mobId : cfg.watchedMobs)
            publishStatSync(forum, cfg, ScoreboardManager.StatType.MOB_KILL, mobId, deadline);

        for (String itemId : cfg.watchedItems)
            publishStatSync(forum, cfg, ScoreboardManager.StatType.ITEM_MINED, itemId, deadline);

        for (String blockId : cfg.watchedBlocks)
            publishStatSync(forum, cfg, ScoreboardManager.StatType.BLOCK_PLACED, blockId, deadline);
        saveThreadStatesNow();
    }

    private static List<StatKey> publishKeys(DiscordConfig cfg) {
        List<StatKey> keys = new ArrayList<>();
        for (ScoreboardManager.StatType type : FIXED_STATS) {
            keys.add(new StatKey(type, null));
        }
        for (String mobId : cfg.watchedMobs) {
            keys.add(new StatKey(ScoreboardManager.StatType.MOB_KILL, mobId));
        }
        for (String itemId : cfg.watchedItems) {
            keys.add(new StatKey(ScoreboardManager.StatType.ITEM_MINED, itemId));
        }
        for (String blockId : cfg.watchedBlocks) {
            keys.add(new StatKey(ScoreboardManager.StatType.BLOCK_PLACED, blockId));
        }
        return keys;
    }

    private static void prefetchIndexes(List<StatKey> keys) {
        MinecraftServer server = SERVER;
        if (server == null || SHUTTING_DOWN.get() || keys.isEmpty()) return;

        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            server.execute(() -> {
                try {
                    StatIndexes.prefetch(keys, server);
                    future.complete(null);
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RuntimeException e) {
            HikariLog.warn("Discord: could not schedule index prefetch: " + e.getMessage());
            return;
        }
        try {
            future.get(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            HikariLog.warn("Discord: index prefetch failed: " + e.getMessage());
        }
    }

    private static void publishStatSync(ForumChannel forum, DiscordConfig cfg,
                                         ScoreboardManager.StatType type, String subId, long deadline) {
        String stateKey = stateKey(type, subId);
        String title = threadTitle(type, subId);
        StatKey key = new StatKey(type, subId);

        int limit = Math.max(1, cfg.topLimit);
        Leaderboard board = leaderboardOnMainThread(key, limit, deadline);
        if (board == null) {
            HikariLog.warn("Discord: skipping [" + stateKey + "] (snapshot unavailable)");
            return;
        }
        List<String> pages = buildPages(title, board.top(), board.total());

        ThreadState state = THREAD_STATES.get(stateKey);

        // Before creating a new thread, check whether a thread with this exact
        // title already exists in the forum and adopt it.
        if (state == null) {
            ThreadChannel adopted = findExistingThreadByTitle(forum, title, stateKey);
            if (adopted != null) {
                List<String> msgIds = loadMessageIdsFromHistory(adopted, stateKey);
                state = new ThreadState(adopted.getId(), msgIds);
                THREAD_STATES.put(stateKey, state);
                HikariLog.info("Discord: adopted existing thread [" + stateKey + "] -> " + adopted.getId()
                        + " (skipped new thread creation)");
            }
        }

        if (state == null) {
            // Create new forum post; first page becomes the starter message.
            HikariLog.info("Discord: creating new thread for [" + stateKey + "]");
            try {
                ForumPost post = forum.createForumPost(title, MessageCreateData.fromContent(pages.get(0))).complete();
                ThreadChannel thread = post.getThreadChannel();
                List<String> msgIds = new ArrayList<>();
                msgIds.add(post.getMessage().getId());
                // Commit the thread mapping before sending follow-up pages.
                THREAD_STATES.put(stateKey, new ThreadState(thread.getId(), new ArrayList<>(msgIds)));
                for (int i = 1; i < pages.size(); i++) {
                    try {
                        Message msg = thread.sendMessage(pages.get(i)).complete();
                        msgIds.add(msg.getId());
                        THREAD_STATES.put(stateKey, new ThreadState(thread.getId(), new ArrayList<>(msgIds)));
                    } catch (Exception e) {
                        HikariLog.warn("Discord: failed to send page " + i + " for [" + stateKey + "]: " + e.getMessage());
                        break;
                    }
                }
                HikariLog.info("Discord: created thread [" + stateKey + "] id=" + thread.getId()
                        + " (" + msgIds.size() + "/" + pages.size() + " pages)");
            } catch (Exception e) {
                HikariLog.warn("Discord: failed to create post for [" + stateKey + "]: " + e.getMessage());
            }
        } else {
            ThreadChannel thread = resolveThreadSync(forum, state.threadId(), stateKey);
            if (thread == null) {
                HikariLog.warn("Discord: thread [" + stateKey + "] not found; will recreate next cycle.");
                THREAD_STATES.remove(stateKey);
                return;
            }
            // Recover message IDs from history when none are tracked
            if (state.messageIds().isEmpty()) {
                List<String> recoveredIds = loadMessageIdsFromHistory(thread, stateKey);
                if (!recoveredIds.isEmpty()) {
                    state = new ThreadState(state.threadId(), recoveredIds);
                    THREAD_STATES.put(stateKey, state);
                }
            }
            updatePagesSync(thread, state, pages, stateKey);
        }
    }

    private static ThreadChannel resolveThreadSync(ForumChannel forum, String threadId, String stateKey) {
        ThreadChannel cached = forum.getJDA().getThreadChannelById(threadId);
        if (cached != null) return cached;
        List<ThreadChannel> archived = new ArrayList<>();
        try {
            forum.retrieveArchivedPublicThreadChannels()
                    .forEachAsync(thread -> {
                        archived.add(thread);
                        return true;
                    }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            HikariLog.warn("Discord: retrieveArchived failed for [" + stateKey + "]: " + e.getMessage());
            return null;
        }
        ThreadChannel found = null;
        for (ThreadChannel t : archived) {
            if (t.getId().equals(threadId)) { found = t; break; }
        }
        if (found == null) return null;
        try {
            found.getManager().setArchived(false).complete();
            HikariLog.info("Discord: unarchived thread [" + stateKey + "] id=" + threadId);
            ThreadChannel fresh = forum.getJDA().getThreadChannelById(threadId);
            return fresh != null ? fresh : found;
        } catch (Exception e) {
            HikariLog.warn("Discord: unarchive failed for [" + stateKey + "]: " + e.getMessage());
        }
        return found;
    }

    // Page layout:
    //   Page 1: header (title + last-updated + server total) + code block, up to PAGE_SIZE players
    //   Page 2+: "(continued)" header + code block, up to PAGE_SIZE players
    private static List<String> buildPages(String title, List<RankingEntry> entries, long total) {
        String now = ZonedDateTime.now(JAPAN_ZONE).format(DATE_FORMATTER);
        String header = "**" + title + "**\n"
                + "**Last Updated:** " + now + " (JST)\n\n"
                + "**Server Total**\n"
                + "```\n"
                + NUMBER_FORMAT.format(total) + "\n"
                + "```\n\n"
                + "**Player Ranking**\n";

        int maxNameLen = 0;
        int maxValueLen = 0;
        for (RankingEntry e : entries) {
            maxNameLen = Math.max(maxNameLen, e.name().length());
            maxValueLen = Math.max(maxValueLen, NUMBER_FORMAT.format(e.value()).length());
        }
        maxNameLen = Math.min(maxNameLen, 20);

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            RankingEntry e = entries.get(i);
            lines.add(formatRankLine(i + 1, e.name(), e.value(), maxNameLen, maxValueLen));
        }

        List<String> pages = new ArrayList<>();
        boolean firstPage = true;
        int lineIdx = 0;

        do {
            StringBuilder sb = new StringBuilder();
            sb.append(firstPage ? header : "**Player Ranking (continued)**\n");
            firstPage = false;
            sb.append("```\n");

            if (lines.isEmpty()) {
                sb.append("(No data)\n");
            } else {
                int pageLines = 0;
                while (lineIdx < lines.size() && pageLines < PAGE_SIZE) {
                    String line = lines.get(lineIdx) + "\n";
                    if (sb.length() + line.length() + 3 > MAX_CHARS) break;
                    sb.append(line);
                    lineIdx++;
                    pageLines++;
                }
                // Handle edge case where a single line exceeds MAX_CHARS
                if (pageLines == 0 && lineIdx < lines.size()) {
                    String line = lines.get(lineIdx);
                    int available = MAX_CHARS - sb.length() - 4;
                    if (available > 0) sb.append(line, 0, Math.min(line.length(), available)).append("\n");
                    lineIdx++;
                }
            }

            sb.append("```");
            pages.add(sb.toString());
        } while (lineIdx < lines.size());

        return pages;
    }

    private static String formatRankLine(int rank, String name, long value, int maxNameLen, int maxValueLen) {
        String rankStr = String.format("%3d.", rank);
        String valueStr = NUMBER_FORMAT.format(value);
        String displayName = name.length() > maxNameLen ? name.substring(0, maxNameLen) : name;
        String paddedName = String.format("%-" + maxNameLen + "s", displayName);
        String paddedValue = String.format("%" + maxValueLen + "s", valueStr);
        return rankStr + " " + paddedName + "  " + paddedValue;
    }

    // Update existing messages in thread; reuses message IDs when page count changes.
    private static void updatePagesSync(ThreadChannel thread, ThreadState state, List<String> pages, String stateKey) {
        if (state.editFailures() >= EDIT_FAILURE_RESEND_THRESHOLD) {
            // Edits have failed repeatedly — recover by deleting all tracked
            // messages, scrubbing any orphaned bot messages left behind by
            // earlier edit failures, and resending the full page set.
            HikariLog.info("Discord: edit-failure threshold reached for [" + stateKey + "], resending all pages");
            Set<String> deleted = new HashSet<>();
            for (String oldId : state.messageIds()) {
                try {
                    thread.deleteMessageById(oldId).complete();
                    deleted.add(oldId);
                } catch (Exception ignored) {}
            }
            // Catch orphans not tracked in state (e.g. left by an edit fallback that
            // couldn't itself delete, or by an interrupted previous run).
            cleanupOrphanBotMessages(thread, stateKey, Collections.emptyList());
            List<String> fresh = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                try {
                    Message msg = thread.sendMessage(pages.get(i)).complete();
                    fresh.add(msg.getId());
                } catch (Exception e) {
                    HikariLog.warn("Discord: resend failed [" + stateKey + "] p" + i + ": " + e.getMessage());
                    break;
                }
            }
            THREAD_STATES.put(stateKey, new ThreadState(thread.getId(), fresh, 0));
            return;
        }

        List<String> oldIds = new ArrayList<>(state.messageIds());
        int common = Math.min(oldIds.size(), pages.size());
        List<String> newIds = new ArrayList<>();
        boolean anyEditFailed = false;

        // Reuse existing message IDs for common pages
        for (int i = 0; i < common; i++) {
            try {
                thread.editMessageById(oldIds.get(i), pages.get(i)).complete();
                newIds.add(oldIds.get(i));
            } catch (Exception e) {
                HikariLog.warn("Discord: edit failed [" + stateKey + "] p" + i + ": " + e.getMessage());
                newIds.add(oldIds.get(i));
                anyEditFailed = true;
            }
        }

        if (pages.size() > oldIds.size()) {
            // Need more pages: send additional messages
            for (int i = oldIds.size(); i < pages.size(); i++) {
                try {
                    Message msg = thread.sendMessage(pages.get(i)).complete();
                    newIds.add(msg.getId());
                } catch (Exception e) {
                    HikariLog.warn("Discord: send failed [" + stateKey + "] p" + i + ": " + e.getMessage());
                }
            }
        } else {
            // Fewer pages needed: delete extra messages.
            // If deletion fails, edit the message to a generic placeholder and retain its ID
            // so state stays consistent with Discord's actual content.
            for (int i = pages.size(); i < oldIds.size(); i++) {
                try {
                    thread.deleteMessageById(oldIds.get(i)).complete();
                } catch (Exception e) {
                    HikariLog.warn("Discord: delete failed [" + stateKey + "] p" + i + ": " + e.getMessage());
                    try {
                        thread.editMessageById(oldIds.get(i), "*(outdated)*").complete();
                    } catch (Exception editE) {
                        HikariLog.warn("Discord: placeholder edit failed [" + stateKey + "]: " + editE.getMessage());
                    }
                    newIds.add(oldIds.get(i));
                }
            }
        }

        int nextFailures = anyEditFailed ? state.editFailures() + 1 : 0;
        THREAD_STATES.put(stateKey, new ThreadState(thread.getId(), newIds, nextFailures));
        cleanupOrphanBotMessages(thread, stateKey, newIds);
    }

    /**
     * Best-effort scrub of bot-authored messages in a thread that are not the
     * starter post and not currently tracked. Catches publish pages orphaned
     * by edit failures or interrupted previous runs.
     */
    private static void cleanupOrphanBotMessages(ThreadChannel thread, String stateKey, List<String> trackedIds) {
        try {
            List<String> historyBotMsgs = loadMessageIdsFromHistory(thread, stateKey);
            if (historyBotMsgs.isEmpty()) return;
            Set<String> tracked = new HashSet<>(trackedIds);
            String starterId = thread.getId(); // forum threads share their starter message's id
            for (String id : historyBotMsgs) {
                if (tracked.contains(id)) continue;
                if (id.equals(starterId)) continue;
                try {
                    thread.deleteMessageById(id).complete();
                    HikariLog.info("Discord: cleared orphan message [" + stateKey + "] " + id);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            HikariLog.warn("Discord: orphan cleanup failed [" + stateKey + "]: " + e.getMessage());
        }
    }

    // Collects the IDs of bot-authored messages among the first 100 in the thread, oldest first.
    private static List<String> loadMessageIdsFromHistory(ThreadChannel thread, String stateKey) {
        try {
            MessageHistory history = thread.getHistoryFromBeginning(100).complete();
            if (history.isEmpty()) return new ArrayList<>();

            List<String> messageIds = new ArrayList<>();
            List<Message> retrieved = history.getRetrievedHistory();

            String selfUserId = thread.getJDA().getSelfUser().getId();

            for (int i = retrieved.size() - 1; i >= 0; i--) {
                Message message = retrieved.get(i);
                if (message.getAuthor().getId().equals(selfUserId)) {
                    messageIds.add(message.getId());
                }
            }
            return messageIds;
        } catch (Exception e) {
            HikariLog.warn("Discord: history fetch failed for [" + stateKey + "]: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private static String stateKey(ScoreboardManager.StatType type, String subId) {
        return subId != null ? type.name() + ":" + subId : type.name();
    }

    // MOB_KILL/ITEM_MINED/BLOCK_PLACED titles include subId; fixed-stat titles ignore it.
    private static String threadTitle(ScoreboardManager.StatType type, String subId) {
        return switch (type) {
            case MOB_KILL     -> "Mob Kills: " + subId;
            case ITEM_MINED   -> "Item Mined: " + subId;
            case BLOCK_PLACED -> "Block Placed: " + subId;
            default           -> type.label;
        };
    }

    private static void loadThreadStates() {
        Path path = THREAD_STATE_PATH;
        if (path == null || !Files.exists(path)) return;
        try {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            }
            Set<String> keys = new LinkedHashSet<>();
            for (String pk : props.stringPropertyNames()) {
                if (pk.endsWith(".threadId")) {
                    keys.add(pk.substring(0, pk.length() - ".threadId".length()));
                }
            }
            for (String key : keys) {
                String threadId = props.getProperty(key + ".threadId");
                String msgCsv   = props.getProperty(key + ".messageIds", "");
                if (threadId == null || threadId.isBlank()) continue;
                List<String> msgIds = new ArrayList<>();
                for (String id : msgCsv.split(",")) {
                    String t = id.trim();
                    if (!t.isEmpty()) msgIds.add(t);
                }
                int failures = 0;
                try {
                    failures = Integer.parseInt(props.getProperty(key + ".editFailures", "0").trim());
                } catch (NumberFormatException ignored) {
                    // Fall back to 0 if the field is corrupt.
                }
                THREAD_STATES.put(key, new ThreadState(threadId, msgIds, Math.max(0, failures)));
            }
            HikariLog.info("Discord: loaded " + THREAD_STATES.size() + " thread state(s) from disk.");
        } catch (IOException e) {
            HikariLog.warn("Discord: failed to load thread states", e);
        }
    }

    private static synchronized void saveThreadStatesNow() {
        Path path = THREAD_STATE_PATH;
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            Properties props = new Properties();
            THREAD_STATES.forEach((key, state) -> {
                props.setProperty(key + ".threadId", state.threadId());
                props.setProperty(key + ".messageIds", String.join(",", state.messageIds()));
                props.setProperty(key + ".editFailures", Integer.toString(state.editFailures()));
            });
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "HikariScoreBoard Discord thread states — do not edit manually");
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            HikariLog.info("Discord: saved " + THREAD_STATES.size() + " thread state(s).");
        } catch (IOException e) {
            HikariLog.warn("Discord: failed to save thread states", e);
        }
    }

    public enum RefreshResult {
        QUEUED,
        UNAVAILABLE,
        COOLDOWN
    }

    private record Leaderboard(List<RankingEntry> top, long total) {}

    private record IndexProbe(boolean ready, List<RankingEntry> top, long total) {}

    private record ThreadState(String threadId, List<String> messageIds, int editFailures) {
        ThreadState(String threadId, List<String> messageIds) { this(threadId, messageIds, 0); }
    }

    private static final class SlashListener extends ListenerAdapter {
        @Override
        public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
            if (!"refresh".equals(event.getName())) return;

            // deferReply(true) shows a transient "thinking" indicator visible only
            // to the caller; the actual result message edits the deferred hook.
            event.deferReply(true).queue();

            RefreshResult result = requestImmediateRefresh();
            if (result == RefreshResult.UNAVAILABLE) {
                event.getHook().editOriginal("Discord refresh is unavailable right now.").queue();
                return;
            }
            if (result == RefreshResult.COOLDOWN) {
                event.getHook().editOriginal(
                        "Leaderboard refresh is on cooldown. Try again in "
                                + immediateRefreshCooldownSeconds() + "s.").queue();
                return;
            }
            String message = SYNC_DONE.get()
                    ? "Leaderboard refresh queued."
                    : "Bot is still initializing. Forum sync and refresh were queued.";
            event.getHook().editOriginal(message).queue();
        }
    }
}
