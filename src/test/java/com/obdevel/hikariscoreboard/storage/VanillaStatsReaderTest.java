/*
 * Tests VanillaStatsReader against a vanilla per-player stats JSON. statsDirOf locates the
 * directory and openOfflineUncached parses one uuid.json into a class_3469 handler. valueOf
 * computes the number a PlayerSettings selects, either a summed aggregate or a single sub-id
 * lookup. listStatsFileUuids finds candidate files, and isKnownSubId must accept exactly the ids
 * that lookups resolve.
 */
package com.obdevel.hikariscoreboard.storage;

import static com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_3469;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VanillaStatsReaderTest {
    /**
     * Fixture counts that the sums below trace. mined: 3 + 2 + 4. used: torch 5, wheat_seeds 2,
     * oak_sign 1, soul_torch 1 and diamond_pickaxe 9. crafted: 6 + 1. killed: zombie 4, cow 7 and
     * skeleton 1.
     */
    private static final String STATS = """
        {"stats":{
          "minecraft:mined":{"minecraft:stone":3,"minecraft:diamond_ore":2,"minecraft:deepslate_iron_ore":4},
          "minecraft:used":{"minecraft:torch":5,"minecraft:wheat_seeds":2,"minecraft:oak_sign":1,
                            "minecraft:soul_torch":1,"minecraft:diamond_pickaxe":9},
          "minecraft:crafted":{"minecraft:paper":6,"minecraft:torch":1},
          "minecraft:killed":{"minecraft:zombie":4,"minecraft:cow":7,"minecraft:skeleton":1}}}""";
    @TempDir Path tmp;
    MinecraftServer server;
    Path dir;
    UUID uuid = UUID.randomUUID();
    class_3469 handler;

    @BeforeEach
    void setUp() throws Exception {
        server = new MinecraftServer(tmp, l -> {});
        dir = Files.createDirectories(VanillaStatsReader.statsDirOf(server));
        Files.writeString(dir.resolve(uuid + ".json"), STATS);
        // The handler is parsed once per test from this player's file and shared by every value
        // call.
        handler = VanillaStatsReader.openOfflineUncached(server, dir, uuid);
    }

    /**
     * All three sub-id fields are set to the same string, so whichever field the stat type reads
     * receives it.
     */
    private long value(StatType type, String sub) {
        ScoreboardManager.PlayerSettings s = new ScoreboardManager.PlayerSettings();
        s.statType = type;
        s.mobId = s.itemId = s.blockId = sub;
        return VanillaStatsReader.valueOf(handler, s);
    }

    @Test
    void listsOnlyUuidNamedJsonFiles() throws Exception {
        // Files whose stem is not a UUID, that have an empty stem, or that end in .txt are
        // skipped. A directory named uuid.json is listed, because the listing goes by name, but
        // opening it returns null.
        for (String f : new String[]{"notauuid.json", ".json", UUID.randomUUID() + ".txt"}) Files.writeString(dir.resolve(f), "{}");
        UUID dirUuid = UUID.randomUUID();
        Files.createDirectory(dir.resolve(dirUuid + ".json"));
        assertEquals(Set.of(uuid, dirUuid), VanillaStatsReader.listStatsFileUuids(dir));
        assertNull(VanillaStatsReader.openOfflineUncached(server, dir, dirUuid), "a directory is not a stats file");
        // A stats directory that does not exist yields an empty set rather than an error.
        assertTrue(VanillaStatsReader.listStatsFileUuids(tmp.resolve("missing")).isEmpty());
    }

    @Test
    void aggregatesSumEachItemOnce() {
        // BLOCKS_MINED is 3 + 2 + 4 = 9 and ORES_MINED is diamond_ore 2 + deepslate_iron_ore 4 =
        // 6. BLOCKS_PLACED is 5 + 2 + 1 + 1 = 9 without the pickaxe's 9. CRAFTING_COUNT is 6 + 1 =
        // 7, HOSTILE_KILLS is zombie 4 + skeleton 1 = 5 without the cow, and PING reads 0 from a
        // file.
        assertEquals(9, value(BLOCKS_MINED, ""));
        assertEquals(6, value(ORES_MINED, ""));
        assertEquals(9, value(BLOCKS_PLACED, ""), "torch via wall_torch counted once; non-block items excluded");
        assertEquals(7, value(CRAFTING_COUNT, ""));
        assertEquals(5, value(HOSTILE_KILLS, ""));
        assertEquals(0, value(PING, ""));
    }

    @Test
    void subIdLookupsResolveInOrderAndBadIdsGiveZero() {
        // Bare and vanilla-namespaced ids resolve alike. Unknown ids, ids that are not valid such
        // as "Bad Id", and blank ids give 0 instead of throwing.
        assertEquals(4, value(MOB_KILL, "zombie"));
        assertEquals(4, value(MOB_KILL, "minecraft:zombie"));
        assertEquals(0, value(MOB_KILL, "no_such_mob"));
        assertEquals(0, value(MOB_KILL, "Bad Id"));
        assertEquals(0, value(MOB_KILL, " "));
        assertEquals(2, value(ITEM_MINED, "diamond_ore"));
        // Paper has a crafted count but is not a block, so ITEM_MINED reports 0.
        assertEquals(0, value(ITEM_MINED, "paper"), "an item that is not a block");
        assertEquals(5, value(BLOCK_PLACED, "torch"));
        // wall_torch resolves to torch's used count of 5. wheat resolves through wheat_seeds to 2,
        // and oak_wall_sign through oak_sign to 1.
        assertEquals(5, value(BLOCK_PLACED, "wall_torch"));
        assertEquals(2, value(BLOCK_PLACED, "wheat"));
        assertEquals(1, value(BLOCK_PLACED, "oak_wall_sign"));
        assertEquals(9, value(BLOCK_PLACED, "diamond_pickaxe"));
        // The vanilla stats file has no entry under a modded namespace, so the result is 0.
        assertEquals(0, value(BLOCK_PLACED, "mymod:wheat"));
    }

    @Test
    void isKnownSubIdAcceptsExactlyWhatLookupsResolve() {
        assertTrue(VanillaStatsReader.isKnownSubId(MOB_KILL, "minecraft:zombie"));
        // An unknown mob must be rejected rather than resolved to whatever fallback entry a lookup
        // might return.
        assertFalse(VanillaStatsReader.isKnownSubId(MOB_KILL, "unicorn"), "registry default must not count");
        assertFalse(VanillaStatsReader.isKnownSubId(MOB_KILL, "Zombie"));
        assertFalse(VanillaStatsReader.isKnownSubId(MOB_KILL, ""));
        assertTrue(VanillaStatsReader.isKnownSubId(ITEM_MINED, "diamond_ore"));
        assertFalse(VanillaStatsReader.isKnownSubId(ITEM_MINED, "paper"));
        assertTrue(VanillaStatsReader.isKnownSubId(BLOCK_PLACED, "wall_torch"));
        assertTrue(VanillaStatsReader.isKnownSubId(BLOCK_PLACED, "diamond_pickaxe"));
        assertFalse(VanillaStatsReader.isKnownSubId(BLOCK_PLACED, "soul_wall_torch_x"));
        assertFalse(VanillaStatsReader.isKnownSubId(BLOCK_PLACED, "mymod:torch"));
        // DEATHS takes no sub-id, so null is accepted. A null stat type is always rejected.
        assertTrue(VanillaStatsReader.isKnownSubId(DEATHS, null));
        assertFalse(VanillaStatsReader.isKnownSubId(null, "zombie"));
    }
}
