/*
 * Checks RankingV2Boards' two pure helpers. plan compares the previous Board with the requested
 * stat key, a long value and a boolean, and returns a Plan that either keeps the board id or asks
 * for a fresh one. nextBoardId advances an id and wraps it into the positive range.
 */
package com.obdevel.hikariscoreboard.net;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.net.RankingV2Boards.Board;
import com.obdevel.hikariscoreboard.net.RankingV2Boards.Plan;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import org.junit.jupiter.api.Test;

class RankingV2BoardsTest {
    private final StatKey zombie = new StatKey(StatType.MOB_KILL, "zombie");

    @Test
    void onlySameKeySameEpochWithDeltaReusesTheBoard() {
        Board prev = new Board(zombie, 7, 40L, 3L);
        // With no previous board, the plan starts at id 1.
        assertEquals(new Plan(true, 1), RankingV2Boards.plan(null, zombie, 3L, true));
        assertEquals(new Plan(false, 7), RankingV2Boards.plan(prev, new StatKey(StatType.MOB_KILL, "zombie"), 3L, true));
        assertEquals(new Plan(true, 8), RankingV2Boards.plan(prev, new StatKey(StatType.MOB_KILL, "skeleton"), 3L, true));
        assertEquals(new Plan(true, 8), RankingV2Boards.plan(prev, zombie, 4L, true));
        assertEquals(new Plan(true, 8), RankingV2Boards.plan(prev, zombie, 3L, false));
    }

    @Test
    void boardIdsWrapToOneNeverZeroOrNegative() {
        assertEquals(1, RankingV2Boards.nextBoardId(Integer.MAX_VALUE));
        assertEquals(1, RankingV2Boards.nextBoardId(-5));
        // A fresh plan from id Integer.MAX_VALUE must give 1, not Integer.MIN_VALUE. Plain int
        // overflow would produce Integer.MIN_VALUE.
        assertEquals(new Plan(true, 1), RankingV2Boards.plan(new Board(zombie, Integer.MAX_VALUE, 1L, 1L), zombie, 1L, false));
    }
}
