/*
 * Checks ChangeLog, a fixed-size ring that records which players changed at each version;
 * changedSince gives the players changed after one version up to another, or null whenever the
 * ring cannot give a full answer.
 */
package com.obdevel.hikariscoreboard.index;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ChangeLogTest {
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();

    @Test
    void changedSinceRejectsUnrepresentableWindows() {
        ChangeLog log = new ChangeLog(4);
        for (long v = 1; v <= 10; v++) log.record(v, v % 2 == 0 ? a : b);
        assertNull(log.changedSince(0, 10), "no previous snapshot");
        assertNull(log.changedSince(11, 10), "last after current");
        assertEquals(Set.of(), log.changedSince(10, 10));
        // With four slots only versions 7 to 10 survive, so a window starting after 5 needs the
        // lost version 6.
        assertNull(log.changedSince(5, 10), "ring lapped");
        assertEquals(Set.of(a, b), log.changedSince(6, 10));
        assertEquals(Set.of(a), log.changedSince(9, 10));
        log.record(12, c);
        assertNull(log.changedSince(10, 12), "version 11 recorded nothing");
        assertThrows(IllegalArgumentException.class, () -> new ChangeLog(0));
    }

    @Test
    void reusedSlotDropsPlayersOfTheOlderVersion() {
        ChangeLog log = new ChangeLog(4);
        log.record(1, a);
        // Version 5 takes over the slot of version 1, so b and c replace a there rather than
        // joining it.
        log.record(5, b);
        log.record(5, c);
        for (long v = 2; v <= 4; v++) log.record(v, c);
        assertEquals(Set.of(b, c), log.changedSince(1, 5));
        assertEquals(Set.of(c), log.changedSince(1, 4));
    }

    @Test
    void barrierForcesFullDeliveryAndNeverMovesBack() {
        ChangeLog log = new ChangeLog(8);
        for (long v = 1; v <= 6; v++) log.record(v, a);
        // Windows that start before the barrier give null, and a later, lower barrier leaves it at
        // 5.
        log.barrier(5);
        assertNull(log.changedSince(4, 6));
        assertEquals(Set.of(a), log.changedSince(5, 6), "snapshot taken at the barrier already has it");
        log.barrier(3);
        assertNull(log.changedSince(4, 6));
    }
}
