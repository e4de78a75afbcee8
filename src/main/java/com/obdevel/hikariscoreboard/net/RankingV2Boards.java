package com.obdevel.hikariscoreboard.net;

import com.obdevel.hikariscoreboard.index.StatKey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-viewer v2 board allocation.
 *
 * <p>Each viewer's {@link Board} records its current board_id plus the last applied change coordinates.
 * The next payload is planned either as an in-place delta against the prior board_id, or a fresh
 * snapshot on a newly-rotated board_id when the mapping changed (stat/epoch transition).
 */
public final class RankingV2Boards {
    /**
     * plan() compares key and configEpoch with the new target. A delta is only ever planned on the
     * same boardId.
     */
    public record Board(StatKey key, int boardId, long sentVersion, long configEpoch) {}
    public record Plan(boolean snapshot, int boardId) {}

    private static final Map<UUID, Board> BOARDS = new HashMap<>();

    private RankingV2Boards() {}

    public static Board of(UUID viewer) {
        return BOARDS.get(viewer);
    }

    public static void remember(UUID viewer, Board board) {
        BOARDS.put(viewer, board);
    }

    public static void forget(UUID viewer) {
        BOARDS.remove(viewer);
    }

    /**
     * Plans the next v2 packet for {@code key}. Returns a full snapshot on a fresh board when there is
     * no prior board, the target stat changed, the config epoch advanced, or no delta is available; an
     * in-place delta on the same board otherwise.
     */
    public static Plan plan(Board previous, StatKey key, long configEpoch, boolean deltaAvailable) {
        if (previous == null) {
            // A first board always gets id 1. Every snapshot gets a new id, and only a delta
            // reuses previous.boardId.
            return new Plan(true, nextBoardId(0));
        }
        if (!previous.key().equals(key)) {
            return new Plan(true, nextBoardId(previous.boardId()));
        }
        if (previous.configEpoch() != configEpoch) {
            return new Plan(true, nextBoardId(previous.boardId()));
        }
        if (!deltaAvailable) {
            return new Plan(true, nextBoardId(previous.boardId()));
        }
        return new Plan(false, previous.boardId());
    }

    /**
     * Next v2 board id. Ids stay positive, so a wrap maps to 1 (not 0).
     */
    public static int nextBoardId(int previous) {
        int next = previous + 1;
        // Example: Integer.MAX_VALUE + 1 overflows to Integer.MIN_VALUE, which is 0 or less, so
        // the result is 1. Ids cycle through 1..Integer.MAX_VALUE.
        return next <= 0 ? 1 : next;
    }
}
