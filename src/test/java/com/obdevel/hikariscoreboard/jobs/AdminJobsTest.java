package com.obdevel.hikariscoreboard.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OP 2 jobs: view, toplimit, fakeplayers, debug, refresh and the block list. Nop is the non-op. */
class AdminJobsTest {
    static Host h;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        h = new Host(dir);
        int m = h.run("join Adm", "op Adm 2", "join Nop", "join Tgt", "join Top", "join Tom", "join Fay", "join Bot8 bot",
            "join Ada v1", "op Ada 2", "join Ben");
        h.settle(m, 300);
    }

    @AfterAll
    static void stop() {
        h.main.stop();
    }

    @Test
    void job06_viewSetsOthersBoards() {
        int m = h.run("as Nop hikari view @s deaths", "as Adm hikari view Tgt mob:zombie", "as Adm hikari view @s deaths",
            "as Adm hikari view @a bogus", "as Adm hikari view @a mob:nosuch", "as Adm hikari view Nobody deaths");
        h.await(m, "[Nop] chat: Incorrect argument");
        h.await(m, "[Adm] chat: Updated scoreboard for 1 player(s).");
        h.await(m, "[Tgt] sidebar objective", "retitled: §6Mob Kills: §fzombie");
        h.await(m, "[Adm] sidebar objective", "retitled: §6Total Deaths");
        h.await(m, "[Adm] chat: Unknown stats.");
        h.await(m, "[Adm] chat: Unknown id: nosuch");
        h.await(m, "[Adm] chat: No players found.");
        assertNull(h.find(m, "[Nop] sidebar objective", "retitled"));
        m = h.run("suggest Adm hikari view @a mob:zomb");
        h.await(m, 0, "Suggestions: mob:zombie, mob:zombie_villager, mob:zombified_piglin");
        m = h.run("suggest Adm hikari view T");
        h.await(m, 0, "Suggestions: ", "Tgt");
    }

    @Test
    void job07_toplimitCutsVanillaSidebar() {
        int m = h.run("stat Top mined diamond_ore 3", "stat Tom mined diamond_ore 5", "hikari view Top mine:diamond_ore");
        h.await(m, "[Top] score §e02 §bTop = 3");
        try {
            m = h.run("as Nop hikari toplimit 1", "as Adm hikari toplimit 15", "as Adm hikari toplimit 1");
            h.await(m, "[Nop] chat: Incorrect argument");
            h.await(m, "[Adm] chat: Long must not be more than 14");
            h.await(m, "[Adm] chat: Vanilla sidebar top limit set to 1");
            h.await(m, "[Top] score §e02 §bTop reset");
        } finally {
            h.run("hikari toplimit 14");
        }
    }

    @Test
    void job08_fakePlayersExcluded() {
        int m = h.run("stat Bot8 mined coal_ore 6", "hikari view Fay mine:coal_ore");
        h.await(m, "[Fay] score §e01 §fBot8 = 6");
        try {
            m = h.run("as Adm hikari fakeplayers exclude", "as Adm hikari fakeplayers");
            h.await(m, "[Fay] score §e01 §fBot8 reset");
            h.await(m, "[Adm] chat: ", "scores: exclude");
        } finally {
            h.run("hikari fakeplayers include");
        }
    }

    @Test
    void job09_debugToSenderAndLog() {
        int m = h.run("as Nop hikari debug", "as Adm hikari debug");
        h.await(m, "[Nop] chat: Incorrect argument");
        h.await(m, 0, "[Adm] chat: §6[HikariScoreBoard]");
        h.await(m, 0, "[Adm] chat: ", "§fAdm "); // Adm's own viewer row
        assertFalse(h.await(m, 0, "INFO hikariscoreboard -", " Adm ").contains("§"));
    }

    @Test
    void job10_refreshUnavailableWithoutBot() {
        int m = h.run("as Nop hikari refresh", "hikari refresh");
        h.await(m, 0, "[Nop] chat: Incorrect argument");
        h.await(m, 0, "Discord refresh is unavailable.");
        assertNull(h.find(m, "[Nop] chat: Discord"));
    }

    @Test
    void job14_blockListOverNetwork() {
        UUID ben = h.uuid("Ben"), bot = h.uuid("Bot8");
        int m = h.run("stat Ben mined lapis_ore 5", "hikari view Ada mine:lapis_ore");
        h.await(m, "[Ada] hikariscoreboard:ranking_data:", "lapis_ore", "Ben=5");
        m = h.run("send Ben player_list_request", "send Ada player_list_request");
        h.await(m, "[Ben] chat: [HikariScoreBoard] This action requires OP2 or higher.");
        h.await(m, "[Ada] hikariscoreboard:player_list_response:", ben + " Ben bot=false blocked=false", bot + " Bot8 bot=true");
        m = h.run("send Ada block_toggle " + ben);
        h.await(m, "[Ada] hikariscoreboard:player_list_response:", ben + " Ben bot=false blocked=true");
        assertFalse(h.await(m, "[Ada] hikariscoreboard:ranking_data:", "lapis_ore", "total=0,").contains("Ben="));
    }
}
