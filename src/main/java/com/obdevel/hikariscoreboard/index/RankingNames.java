package com.obdevel.hikariscoreboard.index;

import com.obdevel.hikariscoreboard.protocol.RankingV2Row;
import com.obdevel.hikariscoreboard.storage.RankingEntry;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps an index ranking snapshot to {@link RankingEntry}/{@link RankingV2Row}
 * lists, resolving player names through {@link StatsStore#rankingDisplayName}.
 */
public final class RankingNames {

    private RankingNames() {}

    /** Top {@code limit} rows of {@code ranking} as name + value entries. */
    public static List<RankingEntry> top(Ranking ranking, int limit) {
        // A limit of zero or below, or an empty ranking, returns an empty immutable list.
        if (limit <= 0 || ranking.rows().isEmpty()) return List.of();
        int count = Math.min(limit, ranking.rows().size());
        List<RankingEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Ranking.Row row = ranking.rows().get(i);
            // Names are looked up for each row on each call, so a renamed player shows the current
            // name.
            entries.add(new RankingEntry(StatsStore.rankingDisplayName(row.uuid()), row.value()));
        }
        return entries;
    }

    /** Top {@code limit} rows of {@code ranking} as uuid-keyed v2 rows. */
    public static List<RankingV2Row> topRows(Ranking ranking, int limit) {
        if (limit <= 0 || ranking.rows().isEmpty()) return List.of();
        int count = Math.min(limit, ranking.rows().size());
        List<RankingV2Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Ranking.Row row = ranking.rows().get(i);
            rows.add(new RankingV2Row(row.uuid(), StatsStore.rankingDisplayName(row.uuid()), row.value()));
        }
        return rows;
    }
}
