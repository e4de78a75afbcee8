/*
 * Holds each known player's identity (last seen name and fixed alias), the blocked UUID set, the
 * ranking size limit and the fake-player switch, and persists them as a compressed NBT file
 * through StatsNbtCodec. Static methods forward to one shared instance; load must run first
 * because it sets the storage directory, and until then saves do nothing. Mutations set a dirty
 * flag that saveIfDirty consumes, and changes to the limit, block list or fake switch also bump
 * the index config epoch. Name lookups go through a lowercase name index, and ranking names are
 * resolved from alias, online player, usercache and stored name in that order.
 */
package com.obdevel.hikariscoreboard.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdevel.hikariscoreboard.HikariscoreboardMod;
import com.obdevel.hikariscoreboard.compat.NbtCompat;
import com.obdevel.hikariscoreboard.compat.NbtIoCompat;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.log.HikariLog;
import com.obdevel.hikariscoreboard.profile.UsercacheReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class StatsStore {
    private static final String STATS_FILE = "stats.dat";
    private static final String LEGACY_JSON_FILE = "stats.json";
    /**
     * Suffix for backup copies of an older-format stats.dat, giving each backup a distinct name
     * down to the second.
     */
    private static final DateTimeFormatter LEGACY_TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** 現在の永続化形式バージョン。これより小さい dataVersion を開いたらバックアップを取る。 */
    private static final int CURRENT_FORMAT = StatsNbtCodec.DATA_VERSION;

    // save とプレイヤー状態の変更が並行しうるため、両コレクションとも thread-safe な実装を使う。
    private final Map<String, PlayerStats> players = new ConcurrentHashMap<>();
    /**
     * Holds UUID strings; isBlocked and both isExcluded variants test membership here.
     */
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    /**
     * playerName (小文字) → uuid の逆引きインデックス。名前からの UUID 解決で
     * players を全件走査しないために使う。
     */
    private final Map<String, String> nameIndex = new ConcurrentHashMap<>();
    /**
     * Set by every mutation and cleared atomically by saveIfDirtyInstance; starting false means a
     * freshly loaded store is not rewritten until something changes or legacy JSON is merged.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Null until loadInstance runs, and saveNowInstance returns early while it is null, so nothing
     * is written before load.
     */
    private volatile Path storageDir;
    /**
     * Default ranking size, kept when the file has no positive topLimit; setTopLimitInstance keeps
     * it at 1 or more.
     */
    private volatile int topLimit = 100;
    /**
     * When false, isExcluded also drops UUIDs that are reproduced as offline UUIDs from their
     * player name.
     */
    private volatile boolean includeFakePlayers = true;

    // ---------------------------------------------------------------------
    // Singleton facade. Every static entry point forwards to {@link #INSTANCE}.
    // ---------------------------------------------------------------------
    private static volatile StatsStore INSTANCE = new StatsStore();

    /** Active store behind the static facade. */
    public static StatsStore getInstance() { return INSTANCE; }

    /**
     * Cap applied by displayNameOrShortId to ranking names; PlayerStats.displayName applies its
     * own cap of 64 instead.
     */
    public static final int MAX_DISPLAY_NAME_LENGTH = 32;

    // ---------------------------------------------------------------------
    // Public static facade — each entry forwards to {@link #INSTANCE}.
    // ---------------------------------------------------------------------

    public static void load(MinecraftServer server) { INSTANCE.loadInstance(server); }
    public static synchronized void saveNow() { INSTANCE.saveNowInstance(); }
    /**
     * Writes only when something changed since the last save began, so it can be called repeatedly
     * at little cost.
     */
    public static void saveIfDirty() { INSTANCE.saveIfDirtyInstance(); }
    /** @return true if the player's name was set for the first time; false if updated or unchanged */
    public static boolean touchPlayer(UUID uuid, String name) { return INSTANCE.touchPlayerInstance(uuid, name); }
    public static void setTopLimit(int v) { INSTANCE.setTopLimitInstance(v); }
    public static int topLimit() { return INSTANCE.topLimit; }
    public static void addBlockedPlayer(UUID uuid) { INSTANCE.addBlockedPlayerInstance(uuid); }
    public static void removeBlockedPlayer(UUID uuid) { INSTANCE.removeBlockedPlayerInstance(uuid); }
    public static boolean isBlocked(UUID uuid) { return INSTANCE.isBlockedInstance(uuid); }
    /**
     * Blocked UUIDs are excluded regardless of the switch; the fake check with the caller's name
     * runs only while fake players are switched off.
     */
    public static boolean isExcluded(UUID uuid, String playerName) {
        if (INSTANCE.isBlockedInstance(uuid)) return true;
        return !INSTANCE.includeFakePlayers && INSTANCE.isFakePlayerCached(uuid, playerName);
    }
    /**
     * Without a caller-supplied name, the name for the fake check is resolved through
     * displayNameFor, and that resolution is skipped entirely while fakes are included.
     */
    public static boolean isExcluded(UUID uuid) {
        if (INSTANCE.isBlockedInstance(uuid)) return true;
        if (INSTANCE.includeFakePlayers) return false;
        return INSTANCE.isFakePlayerCached(uuid, INSTANCE.displayNameFor(uuid));
    }
    public static List<String> blockedPlayerNames() { return INSTANCE.blockedPlayerNamesInstance(); }
    /**
     * Persists the new switch and bumps the config epoch, as the other settings changes do, so
     * index-side caches built under the old value are invalidated.
     */
    public static void setIncludeFakePlayers(boolean v) {
        INSTANCE.includeFakePlayers = v;
        INSTANCE.markDirty();
        StatIndexes.bumpConfigEpoch();
    }
    public static boolean includeFakePlayers() { return INSTANCE.includeFakePlayers; }
    public static List<String> allPlayerNames() { return INSTANCE.allPlayerNamesInstance(); }
    public static UUID findUuidByName(String playerName) { return INSTANCE.findUuidByNameInstance(playerName); }
    public static Map<String, PlayerStats> snapshotPlayers() { return INSTANCE.snapshotPlayersInstance(); }
    public static String rankingDisplayName(UUID uuid) { return INSTANCE.rankingDisplayNameInstance(uuid); }
    public static Path storageDir() { return INSTANCE.storageDir; }

    // ---------------------------------------------------------------------
    // Instance methods. All shared mutable state lives on `this`.
    // ---------------------------------------------------------------------

    public void loadInstance(MinecraftServer server) {
        // Files live in a data/hikariscoreboard directory resolved under a server-provided path.
        this.storageDir = server.method_27050(class_5218.field_24188).resolve("data").resolve("hikariscoreboard");
        try {
            Files.createDirectories(storageDir);
        } catch (IOException e) {
            // 保存ディレクトリを作れない場合は warn だけ出して永続化をスキップする。
            HikariLog.warn("[HikariScoreBoard] Failed to create stats directory ({}). Persistence will be skipped: {}",
                    storageDir, e.getMessage());
            // Returning here skips the NBT load, the legacy import and the usercache init, leaving
            // in-memory state unchanged.
            return;
        }

        Path nbtPath = storageDir.resolve(STATS_FILE);
        Path legacyPath = storageDir.resolve(LEGACY_JSON_FILE);

        // Without stats.dat the defaults stay in place and no backup is made.
        if (Files.exists(nbtPath)) {
            int formatVersion = loadNbt(nbtPath);
            // A file without dataVersion reads as 1 and is backed up; a failed read reports the
            // current format and so skips the backup.
            if (formatVersion < CURRENT_FORMAT) {
                // 旧形式のファイルはタイムスタンプ付きでバックアップを残す。
                Path backup = storageDir.resolve(STATS_FILE + ".legacy-" + LocalDateTime.now().format(LEGACY_TS));
                try {
                    // The copy is taken before any later save overwrites stats.dat in the current
                    // format; REPLACE_EXISTING covers a second backup within the same second.
                    Files.copy(nbtPath, backup, StandardCopyOption.REPLACE_EXISTING);
                    HikariLog.info("[HikariScoreBoard] Backed up legacy stats.dat (v{}) to: {}",
                            formatVersion, backup.getFileName());
                    HikariLog.info("[HikariScoreBoard] From now on, vanilla ServerStatHandler is the source of truth."
                            + " Previous custom counters (event-based or /hikari set values) will be lost.");
                } catch (IOException e) {
                    HikariLog.warn("[HikariScoreBoard] Failed to back up legacy stats.dat: " + e.getMessage());
                }
            }
        }

        // Runs after the NBT load because loadNbt clears players first; in this order legacy
        // identities are merged into the loaded state rather than wiped by it.
        if (Files.exists(legacyPath)) {
            // legacy JSON からは身元情報 (playerName/alias/blocked/topLimit) だけを取り込み、
            // 取り込み後はファイルを .imported にリネームする。
            mergeLegacyJson(legacyPath);
            try {
                // The rename prevents the same file from being imported again at the next load; if
                // it fails, the next load merges it again.
                Files.move(legacyPath, storageDir.resolve(LEGACY_JSON_FILE + ".imported"),
                           StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }

        UsercacheReader.init(server);
    }

    /** @return dataVersion of the loaded file, or CURRENT_FORMAT on failure (skip backup). */
    private int loadNbt(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            // Reading happens before the collections are cleared, so an unreadable file leaves the
            // current players and blocked set intact.
            class_2487 root = NbtIoCompat.readCompressed(in);
            int formatVersion = NbtCompat.getInt(root, "dataVersion", 1);

            // 参照を再代入せず、同じコレクションをクリアしてからコーデックで再構築する。
            players.clear();
            blocked.clear();

            // One-element arrays let the codec overwrite these values; they start from the current
            // values so absent keys keep them.
            int[] limit = new int[]{topLimit};
            boolean[] fakeFlag = new boolean[]{includeFakePlayers};
            StatsNbtCodec.decodeRoot(root, players, blocked, limit, fakeFlag);
            this.topLimit = limit[0];
            this.includeFakePlayers = fakeFlag[0];

            // The index is derived entirely from players, so it is rebuilt from scratch after
            // every reload.
            rebuildNameIndex();
            return formatVersion;
        } catch (IOException e) {
            HikariLog.warn("[HikariScoreBoard] Failed to load stats.dat: " + e.getMessage());
            // 読み込みに失敗したファイルはバックアップ対象にしない。
            return CURRENT_FORMAT;
        }
    }

    /** legacy {@code stats.json} の身元情報をマージする。カウンタは取り込まない。
     * playerName / alias は既存エントリが空の場合に限り、topLimit は現在値が 0 以下の場合に限りマージする。 */
    private void mergeLegacyJson(Path path) {
        Gson gson = new GsonBuilder().create();
        try (Reader reader = Files.newBufferedReader(path)) {
            // Gson fills StoreFile and its PlayerStats values by field name; empty input yields
            // null, which the next line handles.
            StoreFile file = gson.fromJson(reader, StoreFile.class);
            if (file == null) return;
            int imported = 0;
            if (file.players != null) {
                for (Map.Entry<String, PlayerStats> e : file.players.entrySet()) {
                    // Legacy fields may be JSON null, so both are normalised to empty strings
                    // before the blank checks.
                    String legacyName = e.getValue().playerName == null ? "" : e.getValue().playerName;
                    String legacyAlias = e.getValue().displayAlias == null ? "" : e.getValue().displayAlias;
                    PlayerStats existing = players.get(e.getKey());
                    // Players unknown to stats.dat are copied in whole and counted as imported.
                    if (existing == null) {
                        PlayerStats fresh = new PlayerStats();
                        fresh.uuid = e.getKey();
                        fresh.playerName = legacyName;
                        fresh.displayAlias = legacyAlias;
                        players.put(e.getKey(), fresh);
                        imported++;
                        continue;
                    }
                    // For known players only blank fields are filled, so values from stats.dat
                    // win; the counter counts filled names, not aliases.
                    if ((existing.playerName == null || existing.playerName.isBlank()) && !legacyName.isBlank()) {
                        existing.playerName = legacyName;
                        imported++;
                    }
                    if ((existing.displayAlias == null || existing.displayAlias.isBlank()) && !legacyAlias.isBlank()) {
                        existing.displayAlias = legacyAlias;
                    }
                }
            }
            if (file.blockedPlayers != null) blocked.addAll(file.blockedPlayers);
            if (file.topLimit > 0 && topLimit <= 0) topLimit = file.topLimit;
            // The index picks up merged names at once, and marking dirty makes the next
            // saveIfDirty write the merged result into stats.dat.
            rebuildNameIndex();
            markDirty();
            HikariLog.info("[HikariScoreBoard] Merged {} player name(s) from legacy stats.json (custom counters discarded).",
                    imported);
        } catch (IOException e) {
            HikariLog.warn("[HikariScoreBoard] Failed to load stats.json: " + e.getMessage());
        }
    }

    public synchronized void saveNowInstance() {
        if (storageDir == null) return;
        Path path = storageDir.resolve(STATS_FILE);
        // The encoded file is written here first and then moved over stats.dat, so an interrupted
        // write leaves the previous file in place.
        Path tmp = storageDir.resolve(STATS_FILE + ".tmp");
        // 書き込み中の変更の影響を受けないよう、PlayerStats のコピーを取ってから encoder に渡す。
        Map<String, PlayerStats> meta = new HashMap<>();
        for (Map.Entry<String, PlayerStats> e : players.entrySet()) {
            PlayerStats src = e.getValue();
            PlayerStats out = new PlayerStats();
            out.uuid = e.getKey();
            out.playerName = src.playerName;
            out.displayAlias = src.displayAlias;
            meta.put(e.getKey(), out);
        }
        try {
            // blocked is passed live; iterating a concurrent key set does not throw when entries
            // change meanwhile.
            class_2487 root = StatsNbtCodec.encodeRoot(meta, blocked, topLimit, includeFakePlayers);
            try (OutputStream out = Files.newOutputStream(tmp)) {
                NbtIoCompat.writeCompressed(root, out);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                // ATOMIC_MOVE が使えない場合は通常の move で再試行する。
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            HikariLog.warn("[HikariScoreBoard] Failed to write stats.dat: " + e.getMessage());
            // Set again so the next saveIfDirty retries.
            markDirty();
        }
    }

    public void saveIfDirtyInstance() {
        // The flag is cleared before saving, so a change made during the save sets it again and
        // triggers the next save. A failed save sets it again too.
        if (dirty.compareAndSet(true, false)) {
            saveNowInstance();
        }
    }

    /** @return true if the player's name was set for the first time; false if updated or unchanged */
    public boolean touchPlayerInstance(UUID uuid, String playerName) {
        // Creates an entry even when no name is given, without marking dirty, so such an entry is
        // written only by a save that some other change triggers.
        PlayerStats stats = getOrCreate(uuid);
        boolean nameWasEmpty = stats.playerName == null || stats.playerName.isBlank();
        boolean nameProvided = playerName != null && !playerName.isBlank();
        // Example: the first touch with Steve stores the name, maps steve to the UUID string,
        // marks dirty and returns true.
        if (nameWasEmpty && nameProvided) {
            stats.playerName = playerName;
            this.nameIndex.put(playerName.toLowerCase(), uuid.toString());
            markDirty();
            return true;
        }
        // A rename, say Steve to Alex, removes the steve key and adds alex; an identical name or a
        // blank one changes nothing, and both rename and no-op return false.
        if (!nameWasEmpty && nameProvided && !stats.playerName.equals(playerName)) {
            this.nameIndex.remove(stats.playerName.toLowerCase());
            stats.playerName = playerName;
            this.nameIndex.put(playerName.toLowerCase(), uuid.toString());
            markDirty();
        }
        return false;
    }

    private void markDirty() {
        dirty.set(true);
    }

    public void setTopLimitInstance(int value) {
        // Values below 1 are clamped, so 0 or -5 become 1.
        topLimit = Math.max(1, value);
        markDirty();
        // 設定変更に伴い、インデックス側のキャッシュを無効化する
        StatIndexes.bumpConfigEpoch();
    }

    public void addBlockedPlayerInstance(UUID uuid) {
        // Uses the UUID's string form, matching the keys in players and the strings stored in the
        // blocked list of stats.dat.
        blocked.add(uuid.toString());
        markDirty();
        StatIndexes.bumpConfigEpoch();
    }

    public void removeBlockedPlayerInstance(UUID uuid) {
        blocked.remove(uuid.toString());
        markDirty();
        StatIndexes.bumpConfigEpoch();
    }

    public boolean isBlockedInstance(UUID uuid) {
        return blocked.contains(uuid.toString());
    }

    /** ブロック済みプレイヤーの表示名 (エントリがなければ UUID) を大文字小文字無視で昇順ソートしたリスト。 */
    public List<String> blockedPlayerNamesInstance() {
        List<String> names = new ArrayList<>();
        for (String uuid : blocked) {
            PlayerStats stats = players.get(uuid);
            names.add(stats != null ? stats.displayName() : uuid);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** List of all known player names (only entries that have a non-empty name), sorted case-insensitively. */
    public List<String> allPlayerNamesInstance() {
        List<String> names = new ArrayList<>();
        for (PlayerStats stats : players.values()) {
            // Lists the observed name only; aliases are not included, and players without a name
            // are skipped.
            if (stats.playerName != null && !stats.playerName.isBlank()) {
                names.add(stats.playerName);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** @return 名前 (大文字小文字無視) に対応する UUID。インデックスに無い場合や不正な UUID の場合は null。 */
    public UUID findUuidByNameInstance(String playerName) {
        if (playerName == null) return null;
        // The query is lowercased the same way index keys are, giving case-insensitive matches;
        // when two UUIDs share a lowercase name, the one indexed last wins.
        String uuidStr = nameIndex.get(playerName.toLowerCase());
        if (uuidStr == null) return null;
        try {
            // Keys loaded from stats.dat or legacy JSON are not checked to be UUIDs when stored,
            // hence the parse guard.
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 現在のプレイヤー map の変更不可なシャローコピー。
     */
    public Map<String, PlayerStats> snapshotPlayersInstance() {
        // Values are the live PlayerStats objects, so later name changes show through the
        // snapshot; only which players it contains is fixed.
        return Map.copyOf(players);
    }

    /**
     * ランキングで使うエントリの表示名。{@link PlayerStats#getDisplayAlias alias} が設定されて
     * いればそれを、なければ {@code liveName} を使う。名前が解決できなければ UUID 短縮表記
     * {@code xxxxxxxx…} にフォールバックする。
     */
    public static String rankingNameOf(UUID uuid, String liveName) {
        // Reads the shared instance directly and prefers the caller's live name over the stored
        // one when no alias is set.
        PlayerStats stats = INSTANCE.players.get(uuid.toString());
        String alias = stats != null ? stats.getDisplayAlias() : null;
        String resolved = (alias != null && !alias.isBlank()) ? alias : liveName;
        return displayNameOrShortId(resolved, uuid.toString());
    }

    /**
     * 解決された表示名が空 / 欠損 / UUID 文字列そのものに一致する場合、
     * 先頭 8 文字の UUID 短縮表記 ({@code "xxxxxxxx…"}) を返す。
     * それ以外は {@link #MAX_DISPLAY_NAME_LENGTH} で切り詰めて返す。
     */
    public static String displayNameOrShortId(String resolved, String uuidKey) {
        // Example: null, blank or the UUID string itself with a 36-character key gives the first 8
        // characters plus an ellipsis; a 40-character name is cut to 32.
        if (resolved == null || resolved.isBlank() || resolved.equals(uuidKey)) {
            String id = uuidKey == null ? "?" : uuidKey;
            return (id.length() > 8 ? id.substring(0, 8) : id) + "…";
        }
        return resolved.length() <= MAX_DISPLAY_NAME_LENGTH
                ? resolved
                : resolved.substring(0, MAX_DISPLAY_NAME_LENGTH);
    }

    private PlayerStats getOrCreate(UUID uuid) {
        // computeIfAbsent on the concurrent map creates at most one entry per UUID, even when two
        // threads touch the same new player.
        return players.computeIfAbsent(uuid.toString(), key -> {
            PlayerStats created = new PlayerStats();
            created.uuid = key;
            return created;
        });
    }

    /**
     * Clearing first drops the keys of renamed players; blank names are never indexed.
     */
    private void rebuildNameIndex() {
        nameIndex.clear();
        for (Map.Entry<String, PlayerStats> entry : players.entrySet()) {
            String name = entry.getValue().playerName;
            if (name != null && !name.isBlank()) {
                nameIndex.put(name.toLowerCase(), entry.getKey());
            }
        }
    }

    // 偽プレイヤー判定は UUID ごとに名前と一緒にキャッシュし、名前が変わらない限り
    // MD5 ベースの UUID 再計算を省く。
    private final Map<String, FakeVerdict> fakeVerdicts = new ConcurrentHashMap<>();

    /**
     * Keeps the name the verdict was computed for, so a later name change forces a new
     * computation.
     */
    private record FakeVerdict(String name, boolean fake) {}

    private boolean isFakePlayerCached(UUID uuid, String playerName) {
        // Blank names are never treated as fake and are not cached.
        if (playerName == null || playerName.isBlank()) return false;
        String key = uuid.toString();
        FakeVerdict cached = fakeVerdicts.get(key);
        // A hit needs an exact, case-sensitive match with the cached name; otherwise the verdict
        // is recomputed and replaces the old one.
        if (cached != null && cached.name().equals(playerName)) return cached.fake();
        boolean fake = FakePlayerDetector.isFakePlayer(uuid, playerName);
        fakeVerdicts.put(key, new FakeVerdict(playerName, fake));
        return fake;
    }

    /**
     * 偽プレイヤー判定に使う名前を返す。オンラインプレイヤー、usercache、
     * 既知のプレイヤー状態の順に解決し、解決できなければ空文字を返す。
     */
    private String displayNameFor(UUID uuid) {
        // An online player's name is checked first; a null server skips straight to the usercache.
        MinecraftServer server = HikariscoreboardMod.getServer();
        if (server != null) {
            class_3222 online = server.method_3760().method_14602(uuid);
            if (online != null) return online.method_5477().getString();
        }
        String fromCache = UsercacheReader.lookup(uuid);
        if (fromCache != null && !fromCache.isBlank()) return fromCache;
        PlayerStats existing = players.get(uuid.toString());
        if (existing != null && existing.playerName != null && !existing.playerName.isBlank()) {
            return existing.playerName;
        }
        // An empty string makes isFakePlayerCached return false, so a UUID with no resolvable name
        // is not excluded as fake.
        return "";
    }

    /**
     * ランキング表示名を alias → オンラインプレイヤー → usercache → 保存済み名前 の順に解決し、
     * どれも無ければ UUID 短縮表記を返す。
     */
    private String rankingDisplayNameInstance(UUID uuid) {
        String key = uuid.toString();
        PlayerStats self = players.get(key);
        // An alias wins over every live source, including an online player's current name.
        if (self != null && self.displayAlias != null && !self.displayAlias.isBlank()) {
            return displayNameOrShortId(self.displayAlias, key);
        }
        MinecraftServer server = HikariscoreboardMod.getServer();
        if (server != null) {
            class_3222 online = server.method_3760().method_14602(uuid);
            if (online != null) {
                return displayNameOrShortId(online.method_5477().getString(), key);
            }
        }
        String fromCache = UsercacheReader.lookup(uuid);
        if (fromCache != null && !fromCache.isBlank()) {
            return displayNameOrShortId(fromCache, key);
        }
        if (self != null && self.playerName != null && !self.playerName.isBlank()) {
            return displayNameOrShortId(self.playerName, key);
        }
        // Passing null forces the shortened-UUID form.
        return displayNameOrShortId(null, key);
    }

}
