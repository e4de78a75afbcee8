package com.obdevel.hikariscoreboard.protocol;

import java.util.UUID;

/**
 * {@code ranking_v2} (Snapshot / Delta) の 1 行分。
 *
 * <p>{@code id} はプレイヤー UUID、{@code name} は表示名、
 * {@code value} は long。値 0 は Delta の表示窓削除判定に使う。</p>
 */
public record RankingV2Row(UUID id, String name, long value) {
}
