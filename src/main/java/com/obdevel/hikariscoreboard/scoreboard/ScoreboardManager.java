/*
 * Keeps each player's chosen statistic, sub-identifier and visibility in a shared concurrent map,
 * and creates a default entry on first lookup. The mutators only change that map and raise a dirty
 * flag. saveIfDirty turns the flag into at most one call to saveNow, which encodes the whole map
 * into one compound and writes it through a temp file. load reads the compound back and adds the
 * decoded entries to the map; when only player_settings.json exists, it imports that file and then
 * saves. Every stored sub-identifier passes through safeSubId, both when it is set and when it is
 * read from disk.
 */
package com.obdevel.hikariscoreboard.scoreboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obdevel.hikariscoreboard.compat.NbtCompat;
import com.obdevel.hikariscoreboard.compat.NbtIoCompat;
import com.obdevel.hikariscoreboard.log.HikariLog;
import com.obdevel.hikariscoreboard.storage.StatIds;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2487;

/**
 * Server-side registry of per-player scoreboard choices.
 *
 * <p>Loads and saves {@code player_settings.dat} in the storage directory
 * as a compressed NBT compound via {@link NbtIoCompat}. Entries live under
 * the {@code players} key, keyed by UUID string.
 */
public final class ScoreboardManager {

    /**
     * Upper bound on a sub-identifier's length after cleaning. safeSubId cuts longer values, so a
     * 70-character id keeps only its first 64 characters.
     */
    public static final int MAX_SUBID_LENGTH = 64;

    /**
     * Constant names are what gets stored, through name() and valueOf. A renamed constant makes
     * stored entries fall back to BLOCKS_MINED on load. label is display text only and is never
     * persisted.
     */
    public enum StatType {
        BLOCKS_MINED("Total Blocks Mined"),
        BLOCKS_PLACED("Total Blocks Placed"),
        ORES_MINED("Total Ores Mined"),
        VILLAGER_TRADES("Total Villager Trades"),
        HOSTILE_KILLS("Total Hostile Kills"),
        DEATHS("Total Deaths"),
        PLAYER_LEVEL("Player Level"),
        CRAFTING_COUNT("Crafting Count"),
        PING("Ping (ms)"),
        HEALTH("Health"),
        MOB_KILL("Mob Kills"),
        ITEM_MINED("Item Mined"),
        BLOCK_PLACED("Block Placed");

        public final String label;

        StatType(String label) {
            this.label = label;
        }
    }

    /**
     * Mutable per-player record shared through SETTINGS. After set, only the sub-id field that
     * matches statType can be non-empty; for example, MOB_KILL keeps mobId and blanks itemId and
     * blockId.
     */
    public static class PlayerSettings {
        public StatType statType = StatType.BLOCKS_MINED;
        public String mobId = "";
        public String itemId = "";
        public String blockId = "";
        public boolean visible = true;
    }

    /**
     * Shared by all callers. Nothing in this class removes an entry, so every player ever looked
     * up through get stays in memory and is written by each save.
     */
    private static final Map<UUID, PlayerSettings> SETTINGS = new ConcurrentHashMap<>();
    /**
     * Raised by each mutation and cleared only by saveIfDirty; saveNow itself never reads or
     * changes it.
     */
    private static final AtomicBoolean SETTINGS_DIRTY = new AtomicBoolean(false);

    private static final String SETTINGS_FILE = "player_settings.dat";
    /**
     * Lives in the same directory as the real file, so the final move in saveNow is a rename
     * within one directory.
     */
    private static final String SETTINGS_FILE_TMP = "player_settings.dat.tmp";

    private ScoreboardManager() {}

    /**
     * The first call creates and stores a default entry, so even a read adds the player to what
     * gets saved, although it does not raise the dirty flag.
     */
    public static PlayerSettings get(UUID uuid) {
        return SETTINGS.computeIfAbsent(uuid, k -> new PlayerSettings());
    }

    /**
     * subId is cleaned and kept only for the three types that take one. For example, set(u,
     * ITEM_MINED, "x") stores the cleaned "x" in itemId and clears mobId and blockId. This always
     * marks the settings dirty, even when nothing changed.
     */
    public static void set(final UUID uuid, final StatType type, final String subId) {
        final PlayerSettings s = get(uuid);
        s.statType = type;
        s.mobId = type == StatType.MOB_KILL ? safeSubId(subId) : "";
        s.itemId = type == StatType.ITEM_MINED ? safeSubId(subId) : "";
        s.blockId = type == StatType.BLOCK_PLACED ? safeSubId(subId) : "";
        SETTINGS_DIRTY.set(true);
    }

    /**
     * Marks dirty every time, unlike setVisible, which skips a call that would not change the
     * value.
     */
    public static void toggle(UUID uuid) {
        get(uuid).visible = !get(uuid).visible;
        SETTINGS_DIRTY.set(true);
    }

    /**
     * Returns early on an unchanged value so that no save is scheduled for nothing.
     */
    public static void setVisible(UUID uuid, boolean visible) {
        PlayerSettings s = get(uuid);
        if (s.visible == visible) return;
        s.visible = visible;
        SETTINGS_DIRTY.set(true);
    }

    /**
     * Does nothing when the storage directory is unavailable or neither file exists. A read error
     * is logged and leaves the map as it was. Entries already in memory but missing from the file
     * are kept, because decoding only adds entries.
     */
    public static void load() {
        Path dir = StatsStore.storageDir();
        if (dir == null) return;

        // Migrate the legacy JSON file when no NBT file exists yet.
        final Path legacyJson = dir.resolve("player_settings.json");
        final Path nbtPath = dir.resolve(SETTINGS_FILE);
        if (!Files.exists(nbtPath) && Files.exists(legacyJson)) {
            migrateLegacyJson(legacyJson, dir);
            // Migration fills the map itself and saves the NBT file, so the NBT read below is
            // skipped on this call.
            return;
        }
        if (!Files.exists(nbtPath)) return;
        try (InputStream in = Files.newInputStream(nbtPath)) {
            class_2487 root = NbtIoCompat.readCompressed(in);
            decodeAll(root);
        } catch (IOException e) {
            HikariLog.warn("[ScoreboardManager] Failed to load " + SETTINGS_FILE + ": " + e.getMessage());
        }
    }

    /**
     * Synchronized so that two saves never write the same temp file. Writing to a temp file and
     * then moving it means the settings file is not left half-written. If the write fails, the
     * existing file is kept and false is returned.
     */
    public static synchronized boolean saveNow() {
        Path dir = StatsStore.storageDir();
        if (dir == null) return false;
        Path path = dir.resolve(SETTINGS_FILE);
        Path tmp = dir.resolve(SETTINGS_FILE_TMP);
        // The compound is built from the live map before any I/O. A change made at the same moment
        // may or may not be in it; saveIfDirty still catches it on a later call, because the
        // change raises the flag again.
        class_2487 root = encodeAll();
        try (OutputStream out = Files.newOutputStream(tmp)) {
            NbtIoCompat.writeCompressed(root, out);
        } catch (IOException e) {
            HikariLog.warn("[ScoreboardManager] Failed to write " + SETTINGS_FILE + ": " + e.getMessage());
            return false;
        }
        try {
            // The atomic rename is tried first. A filesystem that rejects ATOMIC_MOVE throws an
            // IOException, so a plain replacing move is tried next.
            Files.move(tmp, path,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e2) {
                // When both moves fail, the temp file stays behind; the next save truncates and
                // rewrites it.
                HikariLog.warn("[ScoreboardManager] Failed to commit " + SETTINGS_FILE + ": " + e2.getMessage());
                return false;
            }
        }
        return true;
    }

    public static void saveIfDirty() {
        // The flag is cleared before saving, so a change made during the save sets it again and is
        // picked up by the next call. A failed save sets it again too.
        if (SETTINGS_DIRTY.compareAndSet(true, false) && !saveNow()) {
            SETTINGS_DIRTY.set(true);
        }
    }

    // ---------- NBT encoding ----------

    private static class_2487 encodeAll() {
        // Layout: root holds one compound under "players", and that holds one compound per player
        // keyed by its UUID string. These are the same keys decodeAll parses back.
        class_2487 root = new class_2487();
        class_2487 players = new class_2487();
        for (Map.Entry<UUID, PlayerSettings> e : SETTINGS.entrySet()) {
            players.method_10566(e.getKey().toString(), encodeSettings(e.getValue()));
        }
        root.method_10566("players", players);
        return root;
    }

    private static class_2487 encodeSettings(PlayerSettings ps) {
        class_2487 t = new class_2487();
        // The enum is stored by constant name so that parseStatType can turn it back into a value.
        t.method_10582("statType", ps.statType.name());
        t.method_10582("mobId", ps.mobId);
        t.method_10582("itemId", ps.itemId);
        t.method_10582("blockId", ps.blockId);
        t.method_10556("visible", ps.visible);
        return t;
    }

    private static void decodeAll(class_2487 root) {
        // Each key is handled on its own, so a key that UUID.fromString rejects skips only that
        // entry. Sub-ids are cleaned again, an unknown type name falls back to BLOCKS_MINED, and
        // visible is read with true passed as its fallback.
        class_2487 players = NbtCompat.getCompound(root, "players");
        for (String key : players.method_10541()) {
            try {
                UUID uuid = UUID.fromString(key);
                class_2487 t = NbtCompat.getCompound(players, key);
                PlayerSettings ps = new PlayerSettings();
                ps.statType = parseStatType(NbtCompat.getString(t, "statType"));
                ps.mobId = safeSubId(NbtCompat.getString(t, "mobId"));
                ps.itemId = safeSubId(NbtCompat.getString(t, "itemId"));
                ps.blockId = safeSubId(NbtCompat.getString(t, "blockId"));
                ps.visible = NbtCompat.getBoolean(t, "visible", true);
                SETTINGS.put(uuid, ps);
            } catch (IllegalArgumentException e) {
                // ignore bad UUID keys — tolerant per-entry parse
            }
        }
    }

    // ---------- legacy migration ----------

    private static void migrateLegacyJson(final Path legacyJson, final Path dir) {
        // Reads the JSON as a map from UUID string to DTO and applies the same cleaning and
        // fallbacks as decodeAll. It writes the NBT file and only after that renames the JSON. An
        // IOException at any step is logged and ends the migration; entries already added stay in
        // memory.
        HikariLog.info("[ScoreboardManager] Migrating legacy player_settings.json to NBT format...");
        try {
            Gson gson = new GsonBuilder().create();
            Type mapType =
                    new TypeToken<Map<String, LegacySettingsDto>>() {}.getType();
            try (Reader r = Files.newBufferedReader(legacyJson)) {
                Map<String, LegacySettingsDto> raw = gson.fromJson(r, mapType);
                // A JSON file holding only null yields a null map; nothing is imported, but the
                // save and rename still run.
                if (raw != null) {
                    for (Map.Entry<String, LegacySettingsDto> e : raw.entrySet()) {
                        try {
                            UUID uuid = UUID.fromString(e.getKey());
                            LegacySettingsDto dto = e.getValue();
                            PlayerSettings ps = new PlayerSettings();
                            ps.statType = parseStatType(dto.statType);
                            ps.mobId = safeSubId(dto.mobId);
                            ps.itemId = safeSubId(dto.itemId);
                            ps.blockId = safeSubId(dto.blockId);
                            ps.visible = dto.visible;
                            SETTINGS.put(uuid, ps);
                        } catch (IllegalArgumentException ignored) {
                            // bad UUID key — skip
                        }
                    }
                }
            }
            // The NBT file is written before the JSON is renamed, so the next load takes the NBT
            // path and does not migrate again. If it can't be written, the JSON stays for the next
            // load.
            if (!saveNow()) return;
            // REPLACE_EXISTING lets a later import overwrite an earlier .imported file instead of
            // failing.
            Files.move(legacyJson, dir.resolve("player_settings.json.imported"),
                    StandardCopyOption.REPLACE_EXISTING);
            HikariLog.info("[ScoreboardManager] Migration complete. player_settings.json renamed to .imported.");
        } catch (IOException e) {
            HikariLog.warn("[ScoreboardManager] Legacy JSON migration failed: " + e.getMessage());
        }
    }

    /**
     * Fields keep these initial values when the JSON omits them, because Gson builds the object
     * through its no-argument constructor. statType is a String so that an unknown name reaches
     * parseStatType instead of failing the parse.
     */
    private static class LegacySettingsDto {
        public String statType = StatType.BLOCKS_MINED.name();
        public String mobId = "";
        public String itemId = "";
        public String blockId = "";
        public boolean visible = true;
    }

    // ---------- helpers ----------

    public static String safeSubId(String value) {
        // null becomes the empty string. Control characters are then stripped (0x00–0x1F, which
        // includes tab, CR and LF), the id is canonicalised, and the result is truncated. For
        // example, "stone\n" loses the newline before StatIds.canonical sees it.
        if (value == null) return "";
        String cleaned = value.replaceAll("[\\r\\n\\t\\x00-\\x1F]", "");
        cleaned = StatIds.canonical(cleaned);
        // Truncation comes after canonicalisation, so the stored value is at most 64 characters
        // whatever canonical returns.
        return cleaned.length() > MAX_SUBID_LENGTH ? cleaned.substring(0, MAX_SUBID_LENGTH) : cleaned;
    }

    private static StatType parseStatType(String name) {
        // Null and unknown names both give BLOCKS_MINED, the same default as PlayerSettings, so a
        // bad stored value never stops a load.
        if (name == null) return StatType.BLOCKS_MINED;
        try {
            return StatType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StatType.BLOCKS_MINED;
        }
    }
}
