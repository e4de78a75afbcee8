/*
 * Covers SendGate's decision whether to push a ranking to a viewer. A missing ViewerState, a
 * different stat key or a different transport sends at once. Otherwise a new version is needed,
 * and at least the interval must have passed since the last send. intervalMsFor maps each
 * NetworkLoadMonitor load level to that interval, and TWEAKS_V2 is exempt.
 */
package com.obdevel.hikariscoreboard.net;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.net.NetworkLoadMonitor.LoadLevel;
import com.obdevel.hikariscoreboard.net.SendGate.Transport;
import com.obdevel.hikariscoreboard.net.SendGate.ViewerState;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import java.util.List;
import org.junit.jupiter.api.Test;

class SendGateTest {
    private final StatKey deaths = new StatKey(StatType.DEATHS, "");
    /**
     * The viewer's last delivery: key deaths over VANILLA, version 10, sent at time 1000 ms.
     */
    private final ViewerState sent = new ViewerState(deaths, Transport.VANILLA, 10L, 1_000L);

    @Test
    void newViewerKeyOrTransportSendsAtOnceOtherwiseVersionAndIntervalGate() {
        assertTrue(SendGate.shouldSend(null, deaths, Transport.VANILLA, 10L, 1_000L, 500L));
        assertTrue(SendGate.shouldSend(sent, new StatKey(StatType.BLOCKS_MINED, ""), Transport.VANILLA, 10L, 1_001L, 500L));
        assertTrue(SendGate.shouldSend(sent, deaths, Transport.TWEAKS_V1, 10L, 1_001L, 500L));
        // The version is unchanged, so the gate stays closed even 98 seconds later with a zero
        // interval.
        assertFalse(SendGate.shouldSend(sent, deaths, Transport.VANILLA, 10L, 99_000L, 0L), "same version is never resent");
        // Version 11 arrives 99 ms after the send at 1000 ms, which is under the 100 ms interval,
        // so it waits.
        assertFalse(SendGate.shouldSend(sent, deaths, Transport.VANILLA, 11L, 1_099L, 100L));
        // At exactly 100 ms elapsed it sends, so the interval boundary is inclusive.
        assertTrue(SendGate.shouldSend(sent, deaths, Transport.VANILLA, 11L, 1_100L, 100L));
    }

    @Test
    void intervalsWidenWithLoadExceptForV2() {
        // The expected intervals are indexed by LoadLevel ordinal, so this list must follow the
        // enum's declaration order. The default overload and TWEAKS_V1 share the list, while
        // TWEAKS_V2 always gets 0.
        List<Long> expected = List.of(50L, 100L, 200L, 500L);
        for (LoadLevel level : LoadLevel.values()) {
            assertEquals(expected.get(level.ordinal()), SendGate.intervalMsFor(level));
            assertEquals(expected.get(level.ordinal()), SendGate.intervalMsFor(level, Transport.TWEAKS_V1));
            assertEquals(0L, SendGate.intervalMsFor(level, Transport.TWEAKS_V2));
        }
    }
}
