package com.obdevel.hikariscoreboard.index;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** An immutable ranking snapshot of a stat index. */
public record Ranking(
    List<Ranking.Row> rows,
    Map<UUID, Integer> ranks,
    long total
) {

    /** One ranked row. */
    public record Row(UUID uuid, long value) {}

    /** Empty ranking. */
    public static final Ranking EMPTY = new Ranking(List.of(), Map.of(), 0L);

    /** Canonical row ordering: value, desc, then uuid string, asc (tiebreak). */
    public static final Comparator<Row> ORDER =
        Comparator.<Row>comparingLong(Row::value)
            .reversed()
            .thenComparing(row -> row.uuid().toString());

    /** Rank for a player (1-based), or -1 if they are not ranked. */
    public int rankOf(UUID uuid) {
        Integer rank = ranks.get(uuid);
        return rank == null ? -1 : rank;
    }

    /** Value for a player, or 0 if unranked. */
    public long valueOf(UUID uuid) {
        int rank = rankOf(uuid);
        // Relies on ranks being each row's list position plus one, as StatIndex.build produces
        // them.
        return (rank > 0 && rank <= rows.size()) ? rows.get(rank - 1).value() : 0L;
    }
}
