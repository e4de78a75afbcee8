package com.obdevel.hikariscoreboard.network;

import com.obdevel.hikariscoreboard.compat.NetworkChannel;
import com.obdevel.hikariscoreboard.compat.ServerCompat;
import com.obdevel.hikariscoreboard.index.Ranking;
import com.obdevel.hikariscoreboard.index.RankingNames;
import com.obdevel.hikariscoreboard.index.StatIndex;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.net.RankingV2Boards;
import com.obdevel.hikariscoreboard.protocol.RankingV2Codec;
import com.obdevel.hikariscoreboard.protocol.RankingV2Delta;
import com.obdevel.hikariscoreboard.protocol.RankingV2Message;
import com.obdevel.hikariscoreboard.protocol.RankingV2Row;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Transport selector for indexed ranked stats: builds the client's current window from the
 * {@link StatIndex} and emits a snapshot or delta frame according to the {@link RankingV2Boards} plan.
 *
 * <p>Non-indexable stats (ping, health, level) are sampled from live state and always sent as snapshots.
 */
public final class RankingV2Sender {

    /**
     * Highest value first. Ties are broken by UUID string, so equal values always come out in the
     * same order.
     */
    private static final Comparator<RankingV2Row> ROW_ORDER =
            Comparator.comparingLong(RankingV2Row::value).reversed().thenComparing(row -> row.id().toString());

    private RankingV2Sender() {
    }

    /** Send the current stat state of {@code settings} to a v2-capable player. */
    static void send(class_3222 player, ScoreboardManager.PlayerSettings settings) {
        MinecraftServer server = ServerCompat.server(player);
        if (server == null) return;
        UUID viewer = player.method_5667();
        StatKey key = StatKey.of(settings);
        long configEpoch = StatIndexes.configEpoch();
        String title = RankingPacketSender.titleOf(settings);

        // Indexed stats can be sent as deltas. Live-sampled ones are always sent as snapshots.
        if (key.indexable()) {
            sendIndexed(player, server, viewer, key, configEpoch, title);
        } else {
            sendRealtime(player, server, viewer, key, configEpoch, title, settings);
        }
    }

    /** Tell the client to tear down its v2 board and forget it here. */
    static void hide(class_3222 player) {
        // The hide message is written before the board is forgotten here.
        write(player, RankingV2Message.hide());
        RankingV2Boards.forget(player.method_5667());
    }

    static void forget(UUID viewer) {
        RankingV2Boards.forget(viewer);
    }

    private static void sendIndexed(class_3222 player, MinecraftServer server, UUID viewer, StatKey key,
                                    long configEpoch, String title) {
        StatIndex index = StatIndexes.get(key, server);
        index.refresh(server);
        Ranking ranking = index.ranking();
        // The window is capped at 200 rows, the same ceiling as the v1 full list.
        List<RankingV2Row> window = RankingNames.topRows(ranking, RankingV2Codec.MAX_ROWS);
        long serverTotal = ranking.total();

        RankingV2Boards.Board previous = RankingV2Boards.of(viewer);
        // Who changed since the viewer's last send; null means no diff is available and a snapshot is needed.
        Set<UUID> changed = previous == null ? null : index.changedSince(previous.sentVersion());
        // The plan is told whether a diff exists. Without one it must pick a snapshot.
        RankingV2Boards.Plan plan = RankingV2Boards.plan(previous, key, configEpoch, changed != null);
        // The version is stored as the baseline that the next changedSince call diffs against.
        long version = index.version();

        RankingV2Message message;
        if (plan.snapshot()) {
            message = RankingV2Message.snapshot(plan.boardId(), title, serverTotal, window);
        } else {
            message = RankingV2Delta.build(plan.boardId(), serverTotal, window, changed);
            // A delta is replaced by a full snapshot when preferSnapshot says so for this window
            // size.
            if (RankingV2Delta.preferSnapshot(message, window.size())) {
                message = RankingV2Message.snapshot(plan.boardId(), title, serverTotal, window);
            }
        }
        write(player, message);
        // Remember what was sent so the next send can diff against it.
        RankingV2Boards.remember(viewer, new RankingV2Boards.Board(key, plan.boardId(), version, configEpoch));
    }

    private static void sendRealtime(class_3222 player, MinecraftServer server, UUID viewer, StatKey key,
                                     long configEpoch, String title, ScoreboardManager.PlayerSettings settings) {
        ToIntFunction<class_3222> valueOf = RankingPacketSender.liveValueOf(settings.statType);
        if (valueOf == null) return;

        List<RankingV2Row> rows = new ArrayList<>();
        long serverTotal = 0;
        for (class_3222 current : RankingPacketSender.liveTargets(server)) {
            int value = valueOf.applyAsInt(current);
            serverTotal += value;
            rows.add(new RankingV2Row(current.method_5667(),
                    StatsStore.rankingNameOf(current.method_5667(), current.method_5477().getString()), value));
        }
        rows.sort(ROW_ORDER);
        // The cut happens after sorting, so the 200 highest rows are kept.
        if (rows.size() > RankingV2Codec.MAX_ROWS) {
            rows = new ArrayList<>(rows.subList(0, RankingV2Codec.MAX_ROWS));
        }

        RankingV2Boards.Board previous = RankingV2Boards.of(viewer);
        // Only the board id is taken from the plan. The message is always a snapshot.
        RankingV2Boards.Plan plan = RankingV2Boards.plan(previous, key, configEpoch, true);
        write(player, RankingV2Message.snapshot(plan.boardId(), title, serverTotal, rows));
        // Version 0 because live-sampled boards have no index version to diff against.
        RankingV2Boards.remember(viewer, new RankingV2Boards.Board(key, plan.boardId(), 0, configEpoch));
    }

    /** Encode a v2 message and send it on the RANKING_V2 channel. */
    private static void write(class_3222 player, RankingV2Message message) {
        byte[] bytes = RankingV2Codec.encode(message);
        // The encoded bytes are written raw onto the RANKING_V2 buffer.
        NetworkChannel.send(player, TwinPackets.RANKING_V2, buf -> buf.method_52983(bytes));
    }
}
