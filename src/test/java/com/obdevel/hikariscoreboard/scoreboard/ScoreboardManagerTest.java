package com.obdevel.hikariscoreboard.scoreboard;

import static com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.compat.NbtIoCompat;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.PlayerSettings;
import com.obdevel.hikariscoreboard.storage.StatsStore;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreboardManagerTest {
    @TempDir Path tmp;
    Path dir;
    final UUID u = UUID.randomUUID(), v = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        StatsStore.load(new MinecraftServer(tmp, l -> {}));
        dir = StatsStore.storageDir();
    }

    @Test
    void subIdsAreCleanedCanonicalizedThenCutAndOnlyTheMatchingOneKept() {
        assertEquals("", ScoreboardManager.safeSubId(null));
        assertEquals("zombie", ScoreboardManager.safeSubId("minecraft:zom\u0000bie\r\n"));
        assertEquals("mymod:x", ScoreboardManager.safeSubId("mymod:x\t"));
        assertEquals("a".repeat(64), ScoreboardManager.safeSubId("minecraft:" + "a".repeat(70)));
        ScoreboardManager.set(u, ITEM_MINED, "stone");
        ScoreboardManager.set(u, MOB_KILL, "minecraft:zombie\t");
        PlayerSettings s = ScoreboardManager.get(u);
        assertEquals(MOB_KILL, s.statType);
        assertEquals("zombie", s.mobId);
        assertEquals("", s.itemId);
        assertEquals("", s.blockId);
    }

    @Test
    void savedSettingsLoadBackAndOnlyRealChangesMarkDirty() throws Exception {
        ScoreboardManager.set(u, BLOCK_PLACED, "torch");
        ScoreboardManager.setVisible(u, false);
        ScoreboardManager.saveIfDirty();
        Path dat = dir.resolve("player_settings.dat");
        assertTrue(Files.exists(dat));
        ScoreboardManager.set(u, DEATHS, "");
        ScoreboardManager.setVisible(u, true);
        ScoreboardManager.load();
        PlayerSettings s = ScoreboardManager.get(u);
        assertEquals(BLOCK_PLACED, s.statType);
        assertEquals("torch", s.blockId);
        assertFalse(s.visible);
        ScoreboardManager.saveIfDirty();
        Files.delete(dat);
        ScoreboardManager.setVisible(u, false);
        ScoreboardManager.saveIfDirty();
        assertFalse(Files.exists(dat), "unchanged visibility must not trigger a save");
        ScoreboardManager.toggle(u);
        ScoreboardManager.saveIfDirty();
        assertTrue(Files.exists(dat));
    }

    @Test
    void loadSanitisesStoredEntriesAndSkipsBadKeys() throws Exception {
        class_2487 players = new class_2487();
        class_2487 bad = new class_2487();
        bad.method_10582("statType", "MOB_KILL");
        players.method_10566("not-a-uuid", bad);
        class_2487 e = new class_2487();
        e.method_10582("statType", "mob_kill");
        e.method_10582("mobId", "minecraft:zom\nbie");
        players.method_10566(u.toString(), e);
        class_2487 f = new class_2487();
        f.method_10582("statType", "MOB_KILL");
        f.method_10556("visible", false);
        players.method_10566(v.toString(), f);
        class_2487 root = new class_2487();
        root.method_10566("players", players);
        try (OutputStream out = Files.newOutputStream(dir.resolve("player_settings.dat"))) {
            NbtIoCompat.writeCompressed(root, out);
        }
        ScoreboardManager.load();
        PlayerSettings s = ScoreboardManager.get(u);
        assertEquals(BLOCKS_MINED, s.statType, "wrong-case name falls back");
        assertEquals("zombie", s.mobId);
        assertTrue(s.visible, "missing visible defaults to true");
        assertEquals(MOB_KILL, ScoreboardManager.get(v).statType);
        assertFalse(ScoreboardManager.get(v).visible);
    }

    @Test
    void legacyJsonMigratesOnceWithDefaultsAndNbtTakesPrecedence() throws Exception {
        UUID w = UUID.randomUUID();
        Path json = dir.resolve("player_settings.json");
        Files.writeString(json, "{\"" + u + "\":{\"statType\":\"ITEM_MINED\",\"itemId\":\"minecraft:diamond_ore\",\"visible\":false},"
                + "\"bogus\":{\"statType\":\"DEATHS\"},\"" + v + "\":{\"statType\":null,\"mobId\":\"x\"}}");
        ScoreboardManager.load();
        assertEquals(ITEM_MINED, ScoreboardManager.get(u).statType);
        assertEquals("diamond_ore", ScoreboardManager.get(u).itemId);
        assertFalse(ScoreboardManager.get(u).visible);
        assertEquals(BLOCKS_MINED, ScoreboardManager.get(v).statType);
        assertTrue(ScoreboardManager.get(v).visible, "missing legacy field keeps the default");
        assertTrue(Files.exists(dir.resolve("player_settings.dat")));
        assertFalse(Files.exists(json));
        assertTrue(Files.exists(dir.resolve("player_settings.json.imported")));
        Files.writeString(json, "{\"" + w + "\":{\"statType\":\"DEATHS\"}}");
        ScoreboardManager.load();
        assertTrue(Files.exists(json), "no migration while the NBT file exists");
        assertEquals(BLOCKS_MINED, ScoreboardManager.get(w).statType);
    }
}
