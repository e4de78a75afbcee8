/*
 * Tests RankingV2Delta, which builds a delta message from the current window of rows and the set
 * of changed UUIDs. Changed players still in the window with a nonzero value become upserts in
 * window order. Changed players that have left the window or dropped to zero become removals
 * sorted by UUID string. preferSnapshot tells when such a delta is no smaller than resending the
 * window.
 */
package com.obdevel.hikariscoreboard.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RankingV2DeltaTest {
    @Test
    void upsertsChangedWindowRowsAndRemovesLeaversAndZeros() {
        UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3), z = new UUID(0, 4), gone = new UUID(0, 5);
        RankingV2Row ra = new RankingV2Row(a, "a", 10), rb = new RankingV2Row(b, "b", 5), rc = new RankingV2Row(c, "c", 3);
        List<RankingV2Row> window = List.of(ra, rb, rc, new RankingV2Row(z, "z", 0));
        // Changed set {z, gone, c, a}. a (10) and c (3) are in the window and nonzero, so they are
        // upserted. b is unchanged and omitted. z is in the window but at 0, and gone is absent
        // from the window, so both are removed. Their removal order follows the strings …0004
        // before …0005.
        RankingV2Message d = RankingV2Delta.build(7, 99L, window, Set.of(z, gone, c, a));
        assertEquals(RankingV2Message.Kind.DELTA, d.kind());
        assertEquals(7, d.boardId());
        assertEquals(99L, d.serverTotal());
        assertEquals(List.of(ra, rc), d.rows(), "window order, unchanged rows left out");
        assertEquals(List.of(z, gone), d.removals(), "sorted by uuid string");
    }

    @Test
    void preferSnapshotWhenDeltaCoversTheWindow() {
        UUID a = UUID.randomUUID();
        RankingV2Message d = RankingV2Delta.build(1, 0, List.of(new RankingV2Row(a, "a", 1)), Set.of(a, UUID.randomUUID()));
        // The delta holds one upsert (a) and one removal (the random UUID), two entries in all.
        // The test expects a snapshot to be preferred at window size 2 but not at 3. An empty
        // delta against an empty window also prefers a snapshot.
        assertTrue(RankingV2Delta.preferSnapshot(d, 2));
        assertFalse(RankingV2Delta.preferSnapshot(d, 3));
        assertTrue(RankingV2Delta.preferSnapshot(RankingV2Delta.build(1, 0, List.of(), Set.of()), 0));
    }
}
