/*
 * Runs player-side scenarios against one shared Host: /hikari commands, the chest and anvil menus,
 * the visibility payload, and leaving then rejoining. The Host is built in a temporary directory
 * before every test and stopped after all of them. Players joined at start-up persist across
 * tests, so each test drives its own players and never relies on another's board. Every step hands
 * scripted lines to run, then checks the log through await, find or since, using the int that run
 * returned as the place to start.
 */
package com.obdevel.hikariscoreboard.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obdevel.hikariscoreboard.compat.NbtCompat;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs a player runs: /hikari commands, the menu, the visibility payload, leaving and rejoining. */
class PlayerJobsTest {
    static Host h;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        h = new Host(dir);
        // Joins every player the tests below use. Sky joins with the extra v1 argument, and its
        // visibility replies arrive as hikariscoreboard:ranking_data lines.
        int m = h.run("join Hid", "join M1", "join M2", "join M3", "join M4", "join Mo", "join Sky v1", "join Rey", "join Wes");
        // Waits 300 ms after the joins so their output is in before the first test starts.
        h.settle(m, 300);
    }

    @AfterAll
    static void stop() {
        h.main.stop();
    }

    @Test
    void job03_showHideRateLimitedPlayerOnly() {
        // Hid hides and then at once tries to show, which hits the cooldown. The bare "hikari
        // show" runs with no player, so it is refused.
        int m = h.run("as Hid hikari hide", "as Hid hikari show", "hikari show");
        h.await(m, "[Hid] chat: Scoreboard hidden.");
        h.await(m, "[Hid] sidebar objective", "removed");
        h.await(m, "[Hid] chat: Please wait a moment before using this command again.");
        h.await(m, 0, "This command can only be used by a player.");
        // Past the 500 ms cooldown (and two sweeps) the board stays hidden.
        h.settle(m, 550);
        int shown = h.run("as Hid hikari show");
        // The refused show must not have re-created the objective in the time since m; only the
        // later show does.
        assertNull(h.find(m, "[Hid] sidebar objective", "created"));
        h.await(shown, "[Hid] chat: Scoreboard shown.");
        h.await(shown, "[Hid] sidebar objective", "created");
    }

    @Test
    void job04_simpleStatCommands() {
        // Each pair is a subcommand and the title it puts in chat and on the sidebar.
        String[][] cases = {{"blocks_mined", "Total Blocks Mined"}, {"blocks_placed", "Total Blocks Placed"},
            {"deaths", "Total Deaths"}, {"hostile_kills", "Total Hostile Kills"}, {"ores_mined", "Total Ores Mined"},
            {"villager_trades", "Total Villager Trades"}, {"playerlevel", "Player Level"}, {"ping", "Ping (ms)"},
            {"health", "Health"}, {"crafting", "Crafting Count"}};
        for (int i = 0; i < cases.length; i++) {
            String p = "S" + i;
            // Each case uses its own player, S0 to S9. The console first moves that player to
            // mob:cow, so the later retitle to the stat proves the command changed the board.
            int m = h.run("join " + p, "hikari view " + p + " mob:cow");
            h.await(m, "[" + p + "] sidebar objective", "§6Mob Kills: §fcow");
            m = h.run("as " + p + " hikari " + cases[i][0]);
            h.await(m, "[" + p + "] chat: Scoreboard changed to " + cases[i][1]);
            h.await(m, "[" + p + "] sidebar objective", "retitled: §6" + cases[i][1]);
        }
    }

    @Test
    void job05_subIdCommandsCheckIdsAndSuggest() {
        // M4's unknown mob id is rejected in chat, and its sidebar is left untouched.
        int m = h.run("as M1 hikari mob zombie", "as M2 hikari mine minecraft:diamond_ore", "as M3 hikari place wheat",
            "as M4 hikari mob nosuch");
        h.await(m, "[M1] sidebar objective", "retitled: §6Mob Kills: §fzombie");
        h.await(m, "[M2] sidebar objective", "retitled: §6Item Mined: §fdiamond_ore");
        h.await(m, "[M3] sidebar objective", "retitled: §6Block Placed: §fwheat");
        h.await(m, "[M4] chat: Unknown id: nosuch");
        assertNull(h.find(m, "[M4] sidebar objective"));
        m = h.run("suggest M1 hikari mob zomb");
        // The prefix "zomb" yields every matching mob id, joined in one line.
        assertEquals("Suggestions: zombie, zombie_villager, zombified_piglin", Host.since(m).get(0));
        m = h.run("suggest M1 hikari mine diamond"); // only ids that mine accepts
        assertEquals("Suggestions: diamond_ore", Host.since(m).get(0));
        m = h.run("suggest M1 hikari place oak_pl");
        assertEquals("Suggestions: oak_planks", Host.since(m).get(0));
    }

    @Test
    void job11_menuPicksStatAndSearchesIds() throws Exception {
        // A bare /hikari opens a 9x3 chest; the slot list below is its full layout.
        int m = h.run("as Mo hikari");
        h.await(m, 0, "[Mo] screen", "(minecraft:generic_9x3): HikariScoreBoard");
        String[] items = {"2: Total Blocks Mined", "3: Total Blocks Placed", "4: Total Ores Mined", "5: Total Villager Trades",
            "6: Total Hostile Kills", "11: Total Deaths", "12: Player Level", "13: Crafting Count", "14: Ping (ms)",
            "15: Health", "19: Mob Kills", "21: Item Mined", "23: Block Placed", "25: Scoreboard: shown"};
        for (String item : items) h.await(m, 0, "[Mo]   slot " + item);
        // Slot 11 holds Total Deaths, so picking it switches the stat and closes the screen.
        m = h.run("click Mo 11");
        h.await(m, "[Mo] chat: Scoreboard changed to Total Deaths");
        h.await(m, "[Mo] screen", "closed");
        h.await(m, "[Mo] sidebar objective", "retitled: §6Total Deaths");
        // Ticking 100 triggers a periodic save, after which the saved settings hold statType
        // DEATHS.
        h.main.tick(100); // a periodic save
        assertEquals("DEATHS", NbtCompat.getString(h.savedSettings(h.uuid("Mo")), "statType"));

        // Search: the anvil prompt's text filters the picker, which reopens once the prompt closes.
        m = h.run("as Mo hikari", "click Mo 19", "click Mo 50");
        h.await(m, 0, "[Mo] screen", "(minecraft:anvil): Search Mob Kills");
        m = h.run("rename Mo zomb", "close Mo");
        h.await(m, "[Mo] screen", "(minecraft:generic_9x6): Mob Kills");
        h.await(m, 0, "[Mo]   slot 50: Search | Filter: zomb");
        h.await(m, 0, "[Mo]   slot 2: zombified_piglin");
        // With the filter "zomb", slot 2 is the last match, so slot 3 stays empty.
        assertNull(h.find(m, "[Mo]   slot 3:"));

        // Paging, back in the main menu: Next redraws the picker with page 2, whose arrow leads back.
        m = h.run("click Mo 48", "click Mo 21", "click Mo 53");
        h.await(m, "[Mo]   slot 45: Previous page | Page 1/2");
        h.await(m, 0, "[Mo]   slot 0: spruce_wall_sign");
        m = h.run("click Mo 45");
        h.await(m, "[Mo]   slot 53: Next page | Page 2/2");
        h.await(m, 0, "[Mo]   slot 0: air");
    }

    @Test
    void job15_visibilityPayloadRateLimited() {
        // The false payload hides the board; the true one sent right after it falls inside the
        // cooldown.
        int m = h.run("send Sky scoreboard_visibility false", "send Sky scoreboard_visibility true");
        h.await(m, "[Sky] hikariscoreboard:ranking_data: hide=true");
        h.settle(m, 550); // the second payload came within the cooldown and was dropped
        assertNull(h.find(m, "[Sky] hikariscoreboard:ranking_data: hide=false"));
        m = h.run("send Sky scoreboard_visibility true");
        h.await(m, "[Sky] hikariscoreboard:ranking_data: hide=false");
    }

    @Test
    void job20_leaveFreezesValueSavesSettingsAndClearsState() throws Exception {
        UUID rey = h.uuid("Rey");
        // Wes watches Rey's redstone_ore count, so Wes's board shows what the server holds for
        // Rey.
        int m = h.run("stat Rey mined redstone_ore 8", "hikari view Wes mine:redstone_ore");
        h.await(m, "[Wes] score", "§fRey = 8");
        // No tick between these: only the leave itself can read 12 and save the choice.
        m = h.run("stat Rey mined redstone_ore 12", "as Rey hikari mine redstone_ore", "leave Rey");
        // The leave itself has written Rey's itemId choice to the saved settings.
        assertEquals("redstone_ore", NbtCompat.getString(h.savedSettings(rey), "itemId"));
        // Once Rey has left, Wes still sees 12, the value read at the leave, and Rey is not
        // dropped from the board.
        h.await(m, "[Wes] score", "§fRey = 12");
        m = h.run("join Rey", "as Rey hikari mine redstone_ore"); // the command cooldown went with the player
        h.await(m, "[Rey] chat: Scoreboard changed to Item Mined (redstone_ore)");
    }
}
