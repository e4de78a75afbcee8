package com.obdevel.hikariscoreboard.service;

import com.obdevel.hikariscoreboard.net.BroadcastScheduler;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.UUID;

/**
 * プレイヤー名の更新窓口。統計そのものはバニラ側が持つため、ここで行うのは
 * {@link StatsStore#touchPlayer} による名前の最新化と broadcast 対象への登録だけ。
 */
public final class StatsService {
    private StatsService() {}

    /** {@link StatsStore#touchPlayer} を呼び、broadcast 経路にもプレイヤーを dirty として流す。 */
    public static void touchPlayer(UUID uuid, String playerName) {
        // The store is updated first, so the new name is already stored by the time the player is
        // marked dirty for broadcast.
        StatsStore.touchPlayer(uuid, playerName);
        BroadcastScheduler.markPlayerDirty(uuid);
    }

    /**
     * 互換 API。統計キーと増分は捨て、{@link #touchPlayer} (表示名リフレッシュ) だけを実行する。
     */
    @Deprecated
    public static void addStat(UUID uuid, String playerName, String statKey, long delta) {
        // statKey and delta are ignored, so calling this never changes any counter.
        touchPlayer(uuid, playerName);
    }
}
