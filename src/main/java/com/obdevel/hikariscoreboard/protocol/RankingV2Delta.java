package com.obdevel.hikariscoreboard.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * {@code ranking_v2} Delta を「表示窓」の差分から生成する。
 *
 * <p>表示窓の変化分を upserts / removals で表す。</p>
 */
public final class RankingV2Delta {
    private RankingV2Delta() {
    }

    /**
     * 表示窓 {@code window} (変化後の窓) と変化したプレイヤー集合 {@code changed} から Delta を作る。
     *
     * <ul>
     *   <li>upserts = {@code changed} のうち「窓にいて値が 0 でない」行</li>
     *   <li>removals = {@code changed} のうち「窓から消えた / 値が 0」の ID</li>
     * </ul>
     */
    public static RankingV2Message build(
        int boardId,
        long serverTotal,
        List<RankingV2Row> window,
        Set<UUID> changed
    ) {
        // Lookup over the post-change window, so each changed id is resolved in constant time.
        Map<UUID, RankingV2Row> byId = new HashMap<>(Math.max(16, window.size() * 2));
        for (RankingV2Row row : window) {
            byId.put(row.id(), row);
        }

        List<RankingV2Row> upserts = new ArrayList<>();
        // Upserts keep window order and include only changed rows.
        for (RankingV2Row row : window) {
            if (!changed.contains(row.id()) || row.value() == 0) {
                continue;
            }
            upserts.add(row);
        }

        List<UUID> removals = new ArrayList<>();
        // A changed id missing from the window or valued 0 becomes a removal, so a window row with
        // value 0 is never upserted.
        for (UUID id : changed) {
            RankingV2Row row = byId.get(id);
            if (row == null || row.value() == 0) {
                removals.add(id);
            }
        }
        // 決定的な順序 (UUID 文字列順)。
        removals.sort(Comparator.comparing(UUID::toString));

        return RankingV2Message.delta(boardId, serverTotal, upserts, removals);
    }

    /**
     * upserts + removals の合計が表示窓の件数以上なら Snapshot に切り替えるべき。
     */
    public static boolean preferSnapshot(RankingV2Message delta, int windowSize) {
        // Example: window 10, 6 upserts + 4 removals = 10 gives true. With windowSize 0 it is
        // always true.
        return delta.rows().size() + delta.removals().size() >= windowSize;
    }
}
