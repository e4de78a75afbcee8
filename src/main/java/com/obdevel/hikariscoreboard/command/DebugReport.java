/*
 * Builds the diagnostic report as a list of §-formatted strings and leaves sending them to the
 * caller. build reads snapshots from StatIndexes and per-viewer send state from
 * BroadcastScheduler, then emits a header with index and build-queue state, the world/stats file
 * count, one line per resident index, one line per visible online viewer, and a tail with load and
 * epoch state. The file count is passed into each index line so held-value counts can be compared
 * against it. The helpers pad columns to a visible width that skips § codes and counts full-width
 * characters as two, and strip yields a line's plain text.
 */
package com.obdevel.hikariscoreboard.command;

import com.obdevel.hikariscoreboard.HikariscoreboardMod;
import com.obdevel.hikariscoreboard.index.Ranking;
import com.obdevel.hikariscoreboard.index.StatIndex;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.index.StatKey;
import com.obdevel.hikariscoreboard.net.BroadcastScheduler;
import com.obdevel.hikariscoreboard.net.NetworkLoadMonitor;
import com.obdevel.hikariscoreboard.net.SendGate;
import com.obdevel.hikariscoreboard.network.RankingPacketSender;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.storage.VanillaStatsReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * 診断コマンドが印字する行リストを組み立てる（文字列を返すだけで、送信は呼び出し側）。
 *
 * <p>視聴者ごとの送信状態は BroadcastScheduler.viewerState から読む。
 */
public final class DebugReport {

    /**
     * Column widths in visible cells as measured by width; a value already at or beyond its width
     * is appended unpadded.
     */
    private static final int W_KEY = 20;
    private static final int W_VERSION = 6;
    private static final int W_HELD = 5;
    private static final int W_OFFLINE = 15;
    private static final int W_ROWS = 5;
    private static final int W_NAME = 16;

    /** world/stats を列挙できなかったことを示す番兵値（0件と区別する）。 */
    private static final int STATS_FILES_UNREADABLE = -1;

    private DebugReport() {}

    public static List<String> build(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        out.add("§6[HikariScoreBoard] " + modVersion() + " 診断");

        Map<StatKey, StatIndex> indexes = StatIndexes.snapshot();
        int retryCount = StatIndexes.retryQueueSize();
        StringBuilder head = new StringBuilder();
        head.append(" §7常駐インデックス: §f").append(indexes.size()).append(" §7/ ").append(StatIndexes.maxIndexes());
        head.append("   §7構築中: §f").append(StatIndexes.buildRunning() ? "あり" : "なし");
        head.append("   §7構築待ち: §f").append(StatIndexes.buildQueueSize());
        head.append("   §7再試行待ち: ");
        if (retryCount > 0) {
            // waitMs turns negative once the retry time has passed, and Math.max clamps it: 2500
            // ms ahead prints 2 seconds through integer division, and 400 ms overdue prints 0.
            long waitMs = StatIndexes.retryAtMs() - System.currentTimeMillis();
            head.append("§c").append(retryCount).append(" (あと").append(Math.max(0, waitMs) / 1000).append("秒)");
        } else {
            head.append("§f0");
        }
        out.add(head.toString());
        String lastError = StatIndexes.lastBuildError();
        if (lastError != null) {
            out.add(" §c直近の構築失敗: §f" + lastError + " §7("
                + agoLabel(System.currentTimeMillis() - StatIndexes.lastBuildErrorAtMs()) + ")");
        }
        // 0件と読めない場合を番兵で区別し、読めない場合は例外の内容を出す。
        StatsDirScan scan = scanStatsDir(server);
        int statsFiles = scan.count();
        if (statsFiles == STATS_FILES_UNREADABLE) {
            out.add(" §7world/stats のファイル数: §c読めません（オフライン層も同じ理由で止まる）"
                + " §f" + scan.error());
        } else {
            out.add(" §7world/stats のファイル数: §f" + statsFiles);
        }

        if (indexes.isEmpty()) {
            out.add(" §8─ （常駐インデックスなし。誰もランキングを見ていない状態）");
        }
        for (Map.Entry<StatKey, StatIndex> e : indexes.entrySet()) {
            out.add(indexLine(e.getKey(), e.getValue(), statsFiles));
        }

        // Every online player is counted, but only those with visible settings get a viewer line,
        // so the summary reads as viewers out of online players.
        List<class_3222> online = server.method_3760().method_14571();
        List<String> viewerLines = new ArrayList<>();
        for (class_3222 player : online) {
            ScoreboardManager.PlayerSettings settings = ScoreboardManager.get(player.method_5667());
            if (!settings.visible) continue; // 非表示のプレイヤーは除外
            // Each viewer's key is derived from that player's own settings, so two viewers may
            // watch different indexes.
            viewerLines.add(viewerLine(player, StatKey.of(settings), indexes));
        }
        out.add(" §7視聴者: §f" + viewerLines.size() + " §7/ オンライン §f" + online.size());
        out.addAll(viewerLines);

        NetworkLoadMonitor.LoadLevel level = NetworkLoadMonitor.current();
        long epoch = StatIndexes.configEpoch();
        long applied = BroadcastScheduler.appliedConfigEpoch();
        StringBuilder tail = new StringBuilder();
        tail.append(" §7負荷レベル: §f").append(level.name());
        tail.append("   §7送信間隔: §f").append(SendGate.intervalMsFor(level)).append("ms §8(v1/バニラのみ・v2 は間隔なし)");
        // Printed as applied/current, and shown in yellow when the scheduler's applied epoch
        // differs from the StatIndexes epoch, for example 3/4.
        tail.append("   §7設定epoch: ").append(epoch == applied ? "§f" : "§e").append(applied).append("/").append(epoch);
        tail.append("   §7未配布dirty: §f").append(BroadcastScheduler.pendingDirtyPlayerCount());
        out.add(tail.toString());
        return out;
    }

    private static String indexLine(StatKey key, StatIndex index, int statsFiles) {
        StatIndexes.OfflineState state = StatIndexes.offlineStateOf(key, index);
        Ranking ranking = index.rankingSnapshot();
        int held = index.valueCount();
        // 保持数が world/stats のファイル数に届かない場合は黄色で示す。
        String heldColor = (statsFiles == STATS_FILES_UNREADABLE || held >= statsFiles) ? "§f" : "§e";
        StringBuilder line = new StringBuilder();
        line.append(" §7─ §f").append(pad(keyLabel(key), W_KEY));
        line.append(" §7version=§f").append(pad(Long.toString(index.version()), W_VERSION));
        line.append(" §7保持=").append(heldColor).append(pad(Integer.toString(held), W_HELD));
        line.append(" §7offline=").append(offlineColor(state)).append(pad(offlineText(state), W_OFFLINE));
        line.append(" §7順位=§f").append(pad(Integer.toString(ranking.rows().size()), W_ROWS));
        line.append(" §7合計=§f").append(ranking.total());
        int pending = index.pendingDirtyCount();
        // The unreflected count is appended only when positive, so lines for up-to-date indexes
        // carry no such field.
        if (pending > 0) line.append(" §e未反映=").append(pending);
        return line.toString();
    }

    private static String viewerLine(class_3222 player, StatKey key, Map<StatKey, StatIndex> indexes) {
        String name = pad(player.method_5477().getString(), W_NAME);
        StringBuilder line = new StringBuilder();
        line.append(" §7─ §f").append(name).append(" §f").append(pad(keyLabel(key), W_KEY));
        // Keys that cannot be indexed return before any transport or version lookup.
        if (!key.indexable()) {
            line.append(" §8（リアルタイム系・インデックス対象外）");
            return line.toString();
        }
        SendGate.ViewerState sent = BroadcastScheduler.viewerState(player.method_5667());
        SendGate.Transport now = RankingPacketSender.transportFor(player);
        // A viewer with no recorded send state shows only the transport it could receive now, and
        // the version fields below are skipped.
        if (sent == null) {
            line.append(" §e経路=未送信(受信可=").append(transportLabel(now)).append(")");
        } else if (sent.transport() != now) {
            // 最後に送った経路と現在受信可能な経路が食い違っている。
            line.append(" §c経路=").append(transportLabel(sent.transport())).append("(受信可=")
                .append(transportLabel(now)).append(")");
        } else {
            line.append(" §7経路=§f").append(pad(transportLabel(sent.transport()), 10));
        }
        if (sent != null) {
            line.append(" §7送信版=§f").append(pad(Long.toString(sent.lastSentVersion()), W_VERSION));
            line.append(" §7最終送信=§f").append(agoLabel(System.currentTimeMillis() - sent.lastSentAt()));
            // After a key switch the last sent version belongs to another index, so the
            // index-version comparison is skipped.
            if (!sent.key().equals(key)) {
                line.append(" §e（切替直後）");
            } else {
                StatIndex index = indexes.get(key);
                // A viewer's key may have no resident index, in which case no newer-index marker
                // is printed.
                if (index != null && index.version() != sent.lastSentVersion()) {
                    line.append(" §e→索引版=").append(index.version());
                }
            }
        }
        return line.toString();
    }

    static String transportLabel(SendGate.Transport transport) {
        // This switch expression has no default, so a new Transport constant fails compilation
        // until a case is added here; the same holds for the two state switches below.
        return switch (transport) {
            case TWEAKS_V2 -> "Tweaks:v2";
            case TWEAKS_V1 -> "Tweaks:v1";
            case VANILLA -> "バニラ";
        };
    }

    static String keyLabel(StatKey key) {
        return key.subId().isEmpty()
            ? key.type().name()
            : key.type().name() + ":" + key.subId();
    }

    static String offlineText(StatIndexes.OfflineState state) {
        return switch (state) {
            case LOADED -> "OK";
            case QUEUED -> "構築待ち";
            case BUILDING -> "構築中";
            case RETRY -> "失敗:再試行待ち";
            case IDLE -> "未完了:要求無し";
        };
    }

    static String offlineColor(StatIndexes.OfflineState state) {
        return switch (state) {
            // Fully loaded is green, in-progress states are yellow, and failed or idle states are
            // red.
            case LOADED -> "§a";
            case QUEUED, BUILDING -> "§e";
            case RETRY, IDLE -> "§c";
        };
    }

    /** world/stats のファイル数と、読めなかった場合の例外内容。 */
    private record StatsDirScan(int count, String error) {}

    /**
     * Both IO and runtime failures become the -1 sentinel, carrying String.valueOf of the
     * exception as the error text.
     */
    private static StatsDirScan scanStatsDir(MinecraftServer server) {
        try {
            int count = VanillaStatsReader.listStatsFileUuids(
                VanillaStatsReader.statsDirOf(server)).size();
            return new StatsDirScan(count, null);
        } catch (IOException | RuntimeException e) {
            return new StatsDirScan(STATS_FILES_UNREADABLE, String.valueOf(e));
        }
    }

    static String agoLabel(long deltaMs) {
        // Negative deltas, for example from clock adjustments, clamp to 0; 2300 ms gives "2.3秒前",
        // 45000 gives "45秒前", 150000 gives "2分前", and 7200000 gives "2時間前".
        long delta = Math.max(0, deltaMs);
        // Locale.ROOT fixes the decimal separator as a dot whatever the JVM default locale is.
        if (delta < 10_000) return String.format(Locale.ROOT, "%.1f秒前", delta / 1000.0);
        if (delta < 60_000) return (delta / 1000) + "秒前";
        if (delta < 3_600_000) return (delta / 60_000) + "分前";
        return (delta / 3_600_000) + "時間前";
    }

    /**
     * §xコードを除いた可視幅。全角（CJK等）の文字は幅2として数える。
     */
    static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§') {
                // Skipping here makes "§aあb" measure 3: the code pair counts nothing, あ counts 2
                // and b counts 1. A trailing lone § ends the loop.
                i++; // 次の1文字はコード本体
                continue;
            }
            w += isWide(c) ? 2 : 1;
        }
        return w;
    }

    static String pad(String s, int target) {
        int w = width(s);
        if (w >= target) return s;
        // Padding only appends spaces and never truncates, so an overlong value pushes the later
        // columns to the right.
        return s + " ".repeat(target - w);
    }

    private static boolean isWide(char c) {
        // Ranges are tested per char, so a supplementary-plane character counts as 2 through its
        // two surrogate halves, each of width 1.
        return (c >= '\u1100' && c <= '\u115F')   // Hangul Jamo
            || (c >= '\u2E80' && c <= '\uA4CF')   // CJK Radicals .. Yi
            || (c >= '\uAC00' && c <= '\uD7A3')   // Hangul syllables
            || (c >= '\uF900' && c <= '\uFAFF')   // CJK Compatibility Ideographs
            || (c >= '\uFE30' && c <= '\uFE6F')   // CJK Compatibility Forms, Small Form Variants
            || (c >= '\uFF00' && c <= '\uFF60')   // Fullwidth forms
            || (c >= '\uFFE0' && c <= '\uFFE6');
    }

    /**
     * §xコードを除去したプレーンテキスト。
     */
    public static String strip(String line) {
        StringBuilder out = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '§') {
                // Uses the same skip rule as width, so a lone § at the end of a line is dropped.
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String modVersion() {
        // Falls back to "v?" when no mod container is registered under MOD_ID.
        return FabricLoader.getInstance()
            .getModContainer(HikariscoreboardMod.MOD_ID)
            .map(c -> "v" + c.getMetadata().getVersion().getFriendlyString())
            .orElse("v?");
    }
}
