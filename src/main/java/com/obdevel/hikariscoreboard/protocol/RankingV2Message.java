/*
 * Immutable message value whose kind decides which fields matter. The hide, snapshot and delta
 * factories fill unused fields with zero or empty values, and the compact constructor turns a null
 * title into "" and null lists into empty lists.
 */
package com.obdevel.hikariscoreboard.protocol;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * {@code ranking_v2} の pure Java ドメイン型。
 *
 * <p>Minecraft / Fabric 型に依存しない model-only 境界であり、
 * 直列化は {@link RankingV2Codec} が担う。</p>
 *
 * <p>種別のワイヤ上のタグ: {@code 0=Hide, 1=Snapshot, 2=Delta}。</p>
 */
public record RankingV2Message(
    Kind kind,
    int boardId,
    String title,
    long serverTotal,
    List<RankingV2Row> rows,
    List<UUID> removals
) {
    /** ワイヤ上の種別タグ。 */
    public enum Kind {
        /**
         * These ids are the byte tags that RankingV2Codec writes and that decode looks up.
         */
        HIDE(0),
        SNAPSHOT(1),
        DELTA(2);

        public final int id;

        Kind(int id) {
            this.id = id;
        }

        /**
         * Linear search that returns null for unknown ids, which decode reports as an error.
         */
        public static Kind byId(int id) {
            for (Kind kind : values()) {
                if (kind.id == id) {
                    return kind;
                }
            }
            return null;
        }
    }

    public RankingV2Message {
        title = title == null ? "" : title;
        // unmodifiableList wraps without copying, so later changes to the caller's list show
        // through.
        rows = rows == null ? List.of() : Collections.unmodifiableList(rows);
        removals = removals == null ? List.of() : Collections.unmodifiableList(removals);
    }

    /** 全体ランキング非表示。種別タグ以外の本体なし。 */
    public static RankingV2Message hide() {
        // boardId and serverTotal are 0 here, and encode writes only the tag for HIDE.
        return new RankingV2Message(Kind.HIDE, 0, "", 0L, List.of(), List.of());
    }

    /** 全行を送るスナップショット。 */
    public static RankingV2Message snapshot(int boardId, String title, long serverTotal, List<RankingV2Row> rows) {
        return new RankingV2Message(Kind.SNAPSHOT, boardId, title, serverTotal, rows, List.of());
    }

    /**
     * 差分更新。{@code rows} は新規/変化行、{@code removals} は窓から消えた ID。
     * title は Delta では常に空 (表示板タイトルの差分送信はしない)。
     */
    public static RankingV2Message delta(int boardId, long serverTotal, List<RankingV2Row> upserts, List<UUID> removals) {
        return new RankingV2Message(Kind.DELTA, boardId, "", serverTotal, upserts, removals);
    }
}
