/*
 * Exercises StatsStore, a static store that loads stats.dat from world/data/hikariscoreboard under
 * the server's run directory. It keeps a case-insensitive name index, the blocked set, the top
 * limit and per-player names and aliases. Each load replaces everything held before. A legacy
 * stats.json is merged once, and stats.dat without a dataVersion is backed up. Display names fall
 * back through alias, usercache, stored name and a short UUID.
 */
package com.obdevel.hikariscoreboard.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.compat.NbtIoCompat;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsStoreTest {
    @TempDir Path tmp;
    final UUID u1 = UUID.randomUUID(), u2 = UUID.randomUUID(), u3 = UUID.randomUUID(), u4 = UUID.randomUUID();

    /**
     * Creates the store directory for run, writes root compressed to stats.dat when it is given,
     * and loads with a server rooted at tmp/run. Passing null reloads whatever stats.dat is
     * already on disk, for example the one saveNow just wrote.
     */
    private Path load(String run, class_2487 root) throws Exception {
        Path store = Files.createDirectories(tmp.resolve(run).resolve("world/data/hikariscoreboard"));
        if (root != null) {
            try (OutputStream out = Files.newOutputStream(store.resolve("stats.dat"))) {
                NbtIoCompat.writeCompressed(root, out);
            }
        }
        StatsStore.load(new MinecraftServer(tmp.resolve(run), l -> {}));
        return store;
    }

    /**
     * Builds a stats root from (uuid, name, alias) triples, so the varargs length must be a
     * multiple of three. A null name or alias leaves its key unset, and a null version leaves out
     * dataVersion, which makes the root look like the old format.
     */
    private static class_2487 root(Integer version, Object... uuidNameAlias) {
        class_2487 root = new class_2487(), players = new class_2487();
        if (version != null) root.method_10569("dataVersion", version);
        for (int i = 0; i < uuidNameAlias.length; i += 3) {
            class_2487 p = new class_2487();
            if (uuidNameAlias[i + 1] != null) p.method_10582("name", (String) uuidNameAlias[i + 1]);
            if (uuidNameAlias[i + 2] != null) p.method_10582("alias", (String) uuidNameAlias[i + 2]);
            players.method_10566(uuidNameAlias[i].toString(), p);
        }
        root.method_10566("players", players);
        return root;
    }

    @Test
    void nameIndexFollowsRenamesAndSurvivesReload() throws Exception {
        load("r", root(3));
        assertTrue(StatsStore.touchPlayer(u1, "Steve"));
        assertFalse(StatsStore.touchPlayer(u1, "Steve"));
        assertEquals(u1, StatsStore.findUuidByName("STEVE"));
        assertFalse(StatsStore.touchPlayer(u1, "Alex"));
        assertNull(StatsStore.findUuidByName("steve"), "old name must leave the index");
        StatsStore.touchPlayer(u1, " ");
        StatsStore.touchPlayer(u2, "bob");
        assertEquals(List.of("Alex", "bob"), StatsStore.allPlayerNames());
        StatsStore.saveNow();
        load("r", null);
        assertEquals(u1, StatsStore.findUuidByName("alex"));
        assertEquals(u2, StatsStore.findUuidByName("BOB"));
    }

    @Test
    void legacyJsonFillsOnlyBlankFieldsAndUnionsBlocked() throws Exception {
        // stats.dat holds u1 named "Keep", u2 with an empty name, u4 blocked and topLimit 42. The
        // JSON offers u1 "Other" with alias "Al", u2 "Filled", a new u3 "New", u3 blocked and
        // topLimit 7. The expected outcome: u1 keeps its name but gains the alias, the blank name
        // of u2 is filled, u3 is added, the blocked set is {u3, u4}, and topLimit stays at 42.
        class_2487 dat = root(3, u1, "Keep", null, u2, "", null);
        class_2499 blocked = new class_2499();
        blocked.add(class_2519.method_23256(u4.toString()));
        dat.method_10566("blocked", blocked);
        dat.method_10569("topLimit", 42);
        Path store = Files.createDirectories(tmp.resolve("r/world/data/hikariscoreboard"));
        Files.writeString(store.resolve("stats.json"), "{\"players\":{"
                + "\"" + u1 + "\":{\"playerName\":\"Other\",\"displayAlias\":\"Al\"},"
                + "\"" + u2 + "\":{\"playerName\":\"Filled\"},\"" + u3 + "\":{\"playerName\":\"New\"}},"
                + "\"blockedPlayers\":[\"" + u3 + "\"],\"topLimit\":7}");
        load("r", dat);
        PlayerStats p1 = StatsStore.snapshotPlayers().get(u1.toString());
        assertEquals("Keep", p1.getPlayerName());
        assertEquals("Al", p1.getDisplayAlias());
        assertEquals(u2, StatsStore.findUuidByName("filled"));
        assertEquals(u3, StatsStore.findUuidByName("new"));
        assertTrue(StatsStore.isBlocked(u3) && StatsStore.isBlocked(u4));
        assertEquals(42, StatsStore.topLimit());
        assertFalse(Files.exists(store.resolve("stats.json")));
        assertTrue(Files.exists(store.resolve("stats.json.imported")));
        // The merge must leave the store dirty so that saveIfDirty writes it. The reload then
        // proves that u3 reached stats.dat.
        StatsStore.saveIfDirty();
        load("r", null);
        assertEquals(u3, StatsStore.findUuidByName("new"), "merged names reach stats.dat");
    }

    @Test
    void oldFormatIsBackedUpAndCurrentFormatIsNot() throws Exception {
        // A root without dataVersion is treated as old. Exactly one stats.dat.legacy-* copy
        // appears beside it, and the data is still loaded.
        Path old = load("old", root(null, u1, "A", null));
        assertEquals(1, Files.list(old).filter(p -> p.getFileName().toString().startsWith("stats.dat.legacy-")).count());
        assertEquals(u1, StatsStore.findUuidByName("a"));
        Path cur = load("cur", root(StatsNbtCodec.DATA_VERSION, u2, "B", null));
        assertEquals(List.of("stats.dat"), Files.list(cur).map(p -> p.getFileName().toString()).toList());
        assertNull(StatsStore.findUuidByName("a"), "a reload replaces the previous players");
        // A negative limit is clamped up to 1.
        StatsStore.setTopLimit(-5);
        assertEquals(1, StatsStore.topLimit());
    }

    @Test
    void displayNamesFallBackAliasCacheStoredShortId() throws Exception {
        Files.createDirectories(tmp.resolve("r"));
        // Only u2 appears in the usercache.json placed in the run directory.
        Files.writeString(tmp.resolve("r/usercache.json"), "[{\"name\":\"Cached\",\"uuid\":\"" + u2 + "\"}]");
        String longAlias = "x".repeat(70);
        // u1 has alias "Ali". u2 has stored name "Stored2" but a cached name. u3 has only a stored
        // name. u4 has no name and a 70-character alias, which tests truncation.
        load("r", root(3, u1, "Stored", "Ali", u2, "Stored2", null, u3, "Stored3", null, u4, null, longAlias));
        assertEquals("Ali", StatsStore.rankingDisplayName(u1));
        assertEquals("Cached", StatsStore.rankingDisplayName(u2));
        assertEquals("Stored3", StatsStore.rankingDisplayName(u3));
        assertEquals("x".repeat(StatsStore.MAX_DISPLAY_NAME_LENGTH), StatsStore.rankingDisplayName(u4));
        UUID unknown = UUID.randomUUID();
        // An unknown UUID shows the first 8 characters of its string plus "…".
        assertEquals(unknown.toString().substring(0, 8) + "…", StatsStore.rankingDisplayName(unknown));
        assertEquals("Ali", StatsStore.rankingNameOf(u1, "Live"));
        assertEquals("Live", StatsStore.rankingNameOf(u3, "Live"));
        // A live name equal to the UUID's own string is not shown, and the result is the short id.
        assertEquals(u3.toString().substring(0, 8) + "…", StatsStore.rankingNameOf(u3, u3.toString()));
        // The snapshot's displayName cuts the alias to 64 characters.
        assertEquals("x".repeat(64), StatsStore.snapshotPlayers().get(u4.toString()).displayName());
        StatsStore.touchPlayer(unknown, "");
        // A player touched with an empty name and nothing else gets the short id followed by
        // "[Unknown]".
        assertEquals(unknown.toString().substring(0, 8) + "…[Unknown]", StatsStore.snapshotPlayers().get(unknown.toString()).displayName());
    }

    @Test
    void exclusionCoversBlockedAndFakePlayersWhenFakesAreOff() throws Exception {
        load("r", root(3));
        // An offline UUID paired with the same name is exactly what FakePlayerDetector flags.
        UUID fake = FakePlayerDetector.offlineUuid("Bot");
        StatsStore.touchPlayer(fake, "Bot");
        StatsStore.touchPlayer(u1, "Real");
        StatsStore.setIncludeFakePlayers(true);
        assertFalse(StatsStore.isExcluded(fake));
        StatsStore.setIncludeFakePlayers(false);
        // setIncludeFakePlayers is static store state, so the finally block turns it back on and
        // keeps later tests from inheriting false.
        try {
            assertTrue(StatsStore.isExcluded(fake));
            assertTrue(StatsStore.isExcluded(fake, "Bot"));
            assertFalse(StatsStore.isExcluded(u1));
            StatsStore.touchPlayer(fake, "Renamed");
            // Once renamed, the offline UUID of "Bot" no longer matches the stored name, so the
            // player stops being excluded.
            assertFalse(StatsStore.isExcluded(fake), "verdict must follow the current name");
            StatsStore.addBlockedPlayer(u1);
            assertTrue(StatsStore.isExcluded(u1));
            // Blocked players are listed by their stored names.
            assertEquals(List.of("Real"), StatsStore.blockedPlayerNames());
            StatsStore.removeBlockedPlayer(u1);
            assertFalse(StatsStore.isExcluded(u1));
        } finally {
            StatsStore.setIncludeFakePlayers(true);
        }
    }
}
