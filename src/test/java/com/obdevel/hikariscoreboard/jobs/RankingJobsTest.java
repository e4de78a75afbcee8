/*
 * Builds a world directory before start-up: four offline stats files, a usercache.json that names
 * two of them, and a stats.json that gives a third an alias. It then joins the online players and
 * checks what the boards, the v1 and v2 payloads and the live boards show. Offline counts mix with
 * online ones in ranks and totals. Names come from usercache.json, then from the alias, and
 * otherwise from a shortened UUID.
 */
package com.obdevel.hikariscoreboard.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the boards show. Offline players exist only as stats files, named by usercache.json or a legacy alias. */
class RankingJobsTest {
    /**
     * These UUIDs are fixed so the stats file names, the usercache entries and the stats.json key
     * all match. ANON appears in no name source.
     */
    static final UUID OSCAR = UUID.fromString("05ca0000-0000-4000-8000-000000000001");
    static final UUID QUIN = UUID.fromString("0a1e0000-0000-4000-8000-000000000002");
    static final UUID PAT = UUID.fromString("0aa70000-0000-4000-8000-000000000003");
    static final UUID ANON = UUID.fromString("0badc0de-0000-4000-8000-000000000004");
    static Host h;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("world/stats"));
        // Oscar's counts feed later totals: 50 + 7 = 57 debris, 30 + 4 = 34 iron, and 20 + 1 = 21
        // gold.
        stats(dir, OSCAR, "\"minecraft:ancient_debris\":50,\"minecraft:iron_ore\":30,\"minecraft:gold_ore\":20");
        stats(dir, QUIN, "\"minecraft:emerald_ore\":30");
        stats(dir, PAT, "\"minecraft:emerald_ore\":20");
        stats(dir, ANON, "\"minecraft:emerald_ore\":10");
        Files.writeString(dir.resolve("usercache.json"), "[{\"name\":\"Oscar\",\"uuid\":\"" + OSCAR + "\"},{\"name\":\"Quin\",\"uuid\":\"" + QUIN + "\"}]");
        Files.createDirectories(dir.resolve("world/data/hikariscoreboard"));
        // Pat has both a playerName and a displayAlias, and the board shows the alias "Patty".
        Files.writeString(dir.resolve("world/data/hikariscoreboard/stats.json"),
            "{\"players\":{\"" + PAT + "\":{\"playerName\":\"Pat\",\"displayAlias\":\"Patty\"}}}");
        h = new Host(dir);
        // Uma joins as v1 and Vera as v2; they receive ranking_data and ranking_v2 payloads in
        // place of a sidebar.
        int m = h.run("join Vic", "join Uma v1", "join Vera v2", "join Lou", "join Nia", "join Br1", "join Br2", "join Br3", "join Clk");
        h.settle(m, 300);
    }

    static void stats(Path dir, UUID uuid, String mined) throws Exception {
        // Writes a minimal stats file that holds only the minecraft:mined counts.
        Files.writeString(dir.resolve("world/stats/" + uuid + ".json"), "{\"stats\":{\"minecraft:mined\":{" + mined + "}},\"DataVersion\":4671}");
    }

    @AfterAll
    static void stop() {
        h.main.stop();
    }

    @Test
    void job02_vanillaSidebarRanksOnlineAndOffline() {
        int m = h.run("stat Vic mined ancient_debris 7", "hikari view Vic mine:ancient_debris");
        h.await(m, "[Vic] score §e01 §fOscar = 50");
        h.await(m, "[Vic] score §e02 §bVic = 7");
        h.await(m, "[Vic] score §a         Total = 57");
        // At 70 Vic passes Oscar's 50, so the ranks swap and the total becomes 70 + 50 = 120.
        m = h.run("stat Vic mined ancient_debris 70");
        h.await(m, "[Vic] score §e01 §bVic = 70");
        h.await(m, "[Vic] score §e02 §fOscar = 50");
        h.await(m, "[Vic] score §a         Total = 120");
    }

    @Test
    void job12_v1ClientGetsFullRanking() {
        int m = h.run("stat Uma mined iron_ore 4", "hikari view Uma mine:iron_ore");
        h.await(m, "[Uma] hikariscoreboard:ranking_data: hide=false, title=§6Item Mined: §firon_ore, entries=0, total=34, rank=2, value=4, self=Uma, Oscar=30, Uma=4");
        try { // the sidebar's top limit does not cut the client's list
            m = h.run("hikari toplimit 1");
            h.await(m, "[Uma] hikariscoreboard:ranking_data:", "iron_ore", "Oscar=30, Uma=4");
        } finally {
            h.run("hikari toplimit 14");
        }
        // Searching from 0 covers the whole log: a v1 client never got a sidebar.
        assertNull(h.find(0, "[Uma] sidebar"));
    }

    @Test
    void job13_v2ClientGetsSnapshotThenDelta() {
        int m = h.run("stat Vera mined gold_ore 1", "hikari view Vera mine:gold_ore");
        String snap = h.await(m, "[Vera] hikariscoreboard:ranking_v2: RankingV2Message[kind=SNAPSHOT",
            "title=§6Item Mined: §fgold_ore, serverTotal=21", "name=Oscar, value=20", "name=Vera, value=1");
        // Pulls "boardId=N" out of the snapshot so the delta can be matched to the same board.
        String board = snap.replaceAll(".*(boardId=\\d+).*", "$1");
        m = h.run("stat Vera mined gold_ore 9");
        String delta = h.await(m, "[Vera] hikariscoreboard:ranking_v2: RankingV2Message[kind=DELTA, " + board + ",", "serverTotal=29", "name=Vera, value=9");
        // The delta carries only the changed entry, Vera at 9, with serverTotal 29 = 20 + 9, so
        // Oscar is absent.
        assertFalse(delta.contains("Oscar"));
    }

    @Test
    void job16_liveBoards() {
        // Each case is a stat command, the board to view and the value expected. Health 13.2 shows
        // as 14.
        String[][] cases = {{"ping Lou 42", "ping", "42"}, {"health Lou 13.2", "health", "14"}, {"level Lou 7", "playerlevel", "7"}};
        for (String[] c : cases) {
            int m = h.run(c[0], "hikari view Lou " + c[1]);
            h.await(m, "[Lou] score", "§bLou = " + c[2]);
        }
        // A level change alone updates the playerlevel board that is already on screen.
        int m = h.run("level Lou 9");
        h.await(m, "[Lou] score", "§bLou = 9");
    }

    @Test
    void job17_namesFromUsercacheAliasOrShortUuid() throws Exception {
        int m = h.run("join Bot7 bot");
        h.await(m, 0, "[FakePlayer] Recorded name for Bot7.");
        m = h.run("hikari view Nia mine:emerald_ore");
        h.await(m, "[Nia] score §e01 §fQuin = 30");
        h.await(m, "[Nia] score §e02 §fPatty = 20");
        // ANON has neither a cached name nor an alias, so it shows as the first eight characters
        // of its UUID plus an ellipsis.
        h.await(m, "[Nia] score §e03 §f0badc0de… = 10");
        // A changed usercache.json is re-read (checked every 100 ticks, applied on the next check).
        Path cache = h.dir.resolve("usercache.json");
        Files.writeString(cache, "[{\"name\":\"Quincy\",\"uuid\":\"" + QUIN + "\"},{\"name\":\"Oscar\",\"uuid\":\"" + OSCAR + "\"}]");
        // The modification time is pushed 10 s ahead so the file reads as changed.
        Files.setLastModifiedTime(cache, FileTime.fromMillis(System.currentTimeMillis() + 10_000));
        h.main.tick(100);
        Host.sleep(200);
        h.main.tick(100);
        m = h.run("stat Nia mined emerald_ore 1"); // a new ranking version makes the board resend its names
        h.await(m, "[Nia] score §e01 §fQuincy = 30");
    }

    @Test
    void job19_gameplayEventsMarkPlayerForPromptReread() {
        // Br1 keeps its default board, while Br2 and Br3 watch blocks placed and villager trades,
        // the stats that their events below touch.
        h.run("hikari view Br2 blocks_placed", "hikari view Br3 villager_trades");
        String[][] cases = {{"Br1", "break Br1 stone"}, {"Br2", "place Br2 stone"}, {"Br3", "trade Br3"}};
        for (int i = 1; i <= cases.length; i++) {
            // Clk's bare stat change shows at a 20-tick sweep; the next sweep is then 20 ticks away.
            int m = h.run("stat Clk mined dirt " + i);
            h.await(m, "[Clk] score", "§bClk = " + i);
            String p = cases[i - 1][0];
            m = h.run(cases[i - 1][1]);
            // The limit 12 is less than the 20 ticks to the next sweep, so the score has to come
            // from the gameplay event.
            h.await(m, 12, "[" + p + "] score", "§b" + p + " = 1");
        }
    }
}
