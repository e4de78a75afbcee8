package com.obdevel.hikariscoreboard.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obdevel.hikariscoreboard.discord.DiscordConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 18: each server start and stop here is a new Main over its own run directory. */
class LifecycleJobsTest {

    @Test
    void job01_startLoadsAndStopFlushes(@TempDir Path tmp) throws Exception {
        Path a = tmp.resolve("a"), b = tmp.resolve("b");
        Path dataA = a.resolve("world/data/hikariscoreboard"), dataB = b.resolve("world/data/hikariscoreboard");
        Files.createDirectories(dataA);
        Files.writeString(dataA.resolve("player_settings.json"), "{\"" + Host.accountUuid("Lin") + "\":{\"statType\":\"DEATHS\"}}");

        Host ha = new Host(a);
        assertTrue(Files.isRegularFile(dataA.resolve("player_settings.json.imported")));
        assertFalse(Files.exists(dataA.resolve("player_settings.json")));
        ha.main.stop();

        Host hb = new Host(b);
        assertTrue(Files.isRegularFile(dataB.resolve("discord.properties")));
        int m = hb.run("join Kit", "join Lin");
        hb.await(m, "[Lin] sidebar objective", "§6Total Deaths"); // the legacy choice
        m = hb.run("as Lin hikari ores_mined", "leave Kit", "leave Lin");
        hb.await(m, "[Lin] chat: Scoreboard changed to Total Ores Mined");
        hb.main.stop();
        assertTrue(Files.isRegularFile(dataB.resolve("stats.dat")));
        assertTrue(Files.isRegularFile(dataB.resolve("player_settings.dat")));

        // A's stats.dat (saved before Kit ever joined) replaces the names in memory.
        Host ha2 = new Host(a);
        m = ha2.run("hikari view Kit deaths", "join Lin", "as Lin hikari hostile_kills");
        ha2.await(m, "No players found.");
        ha2.await(m, "[Lin] chat: Scoreboard changed to Total Hostile Kills");
        ha2.main.stop();

        // B's files bring back Kit's name and Lin's choice there.
        Host hb2 = new Host(b);
        m = hb2.run("hikari view Kit deaths", "join Lin");
        hb2.await(m, "Updated scoreboard for 1 player(s).");
        hb2.await(m, "[Lin] sidebar objective", "§6Total Ores Mined");
        hb2.main.stop();

        // A settings file that can't be written leaves the legacy file for the next start.
        Path c = tmp.resolve("c"), dataC = c.resolve("world/data/hikariscoreboard");
        Files.createDirectories(dataC.resolve("player_settings.dat.tmp"));
        Files.writeString(dataC.resolve("player_settings.json"), "{}");
        new Host(c).main.stop();
        assertTrue(Files.isRegularFile(dataC.resolve("player_settings.json")));
    }

    @Test
    void job18_discordStartNeedsTokenFromPropertiesOrFile(@TempDir Path dir) throws Exception {
        // A token from the environment would let the bot connect.
        assumeTrue(System.getenv("HIKARI_DISCORD_TOKEN") == null);
        Path data = dir.resolve("world/data/hikariscoreboard");
        Files.createDirectories(data);
        Path props = data.resolve("discord.properties");
        Files.writeString(props, "enabled=true\nprimary=true\ntoken=\n");
        int m = Host.mark();
        Host h = new Host(dir);
        h.await(m, 0, "Discord enabled but token is empty; skipping start()");
        h.main.stop();

        // Lookup order, with the bot disabled so nothing starts: discord.properties, then discord_token.txt.
        Files.writeString(data.resolve("discord_token.txt"), " file-token\n");
        Files.writeString(props, "enabled=false\ntoken=prop-token\n");
        h = new Host(dir);
        assertEquals("prop-token", DiscordConfig.get().resolveToken());
        h.main.stop();
        Files.writeString(props, "enabled=false\ntoken=\n");
        h = new Host(dir);
        assertEquals("file-token", DiscordConfig.get().resolveToken());
        h.main.stop();
    }
}
