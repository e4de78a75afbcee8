/*
 * Checks that NetworkLoadMonitor's static load level steps at most one notch per update toward the
 * level set by the server's tick times, and changes at most once a second.
 */
package com.obdevel.hikariscoreboard.net;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.net.NetworkLoadMonitor.LoadLevel;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkLoadMonitorTest {
    @Test
    void levelStepsOneNotchPerSecondTowardTheTpsTarget(@TempDir Path tmp) throws InterruptedException {
        MinecraftServer server = new MinecraftServer(tmp, l -> {});
        // The test sets the server's tick times by filling this array.
        long[] ticks = server.method_54835();
        Arrays.fill(ticks, 0L);
        // The level is static and may carry over from earlier tests, so updates run until it
        // reaches LOW; zero times mean the fastest server.
        while (NetworkLoadMonitor.current() != LoadLevel.LOW) {
            Thread.sleep(1001);
            NetworkLoadMonitor.update(server);
        }
        Thread.sleep(1001);
        // 100,000,000 per entry is 10 TPS (1e9 / 1e8).
        Arrays.fill(ticks, 100_000_000L);
        NetworkLoadMonitor.update(server);
        assertEquals(LoadLevel.MEDIUM, NetworkLoadMonitor.current(), "10 TPS moves one step, not straight to CRITICAL");
        NetworkLoadMonitor.update(server);
        assertEquals(LoadLevel.MEDIUM, NetworkLoadMonitor.current(), "at most one update per second");
        Thread.sleep(1001);
        NetworkLoadMonitor.update(server);
        assertEquals(LoadLevel.HIGH, NetworkLoadMonitor.current());
        // 62,500,000 gives 1e9 / 6.25e7 = 16 TPS, so the level holds at HIGH.
        Arrays.fill(ticks, 62_500_000L);
        Thread.sleep(1001);
        NetworkLoadMonitor.update(server);
        assertEquals(LoadLevel.HIGH, NetworkLoadMonitor.current(), "16 TPS is HIGH");
        // 52,000,000 gives about 19.2 TPS, and the level steps down once a second: HIGH to MEDIUM,
        // then LOW.
        Arrays.fill(ticks, 52_000_000L);
        Thread.sleep(1001);
        NetworkLoadMonitor.update(server);
        assertEquals(LoadLevel.MEDIUM, NetworkLoadMonitor.current());
        Thread.sleep(1001);
        NetworkLoadMonitor.update(server);
        assertEquals(LoadLevel.LOW, NetworkLoadMonitor.current(), "19.2 TPS is LOW");
    }
}
