/*
 * Converts the store's players, blocked UUIDs, topLimit and fake-player switch to and from one NBT
 * compound, with one compound per player keyed by UUID string. encodeRoot and decodeRoot handle
 * the whole file and call encodePlayer and decodePlayer for each entry. Decoding writes into
 * caller-supplied collections and one-element holder arrays, so the caller decides what to clear
 * beforehand and which defaults survive when a key is absent.
 */
package com.obdevel.hikariscoreboard.storage;

import com.obdevel.hikariscoreboard.compat.NbtCompat;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

/**
 * StatsStore ↔ NBT の境界を担うコーデック。
 *
 * <p>スキーマ (dataVersion=3):保存するのは identity だけ。</p>
 *
 * <pre>
 * {
 *   dataVersion: 3,
 *   topLimit: int,
 *   includeFakePlayers: byte,
 *   players: {
 *     "&lt;uuid&gt;": {
 *       name?: string,
 *       alias?: string
 *     }
 *   },
 *   blocked: [&lt;uuid string&gt;, ...]
 * }
 * </pre>
 *
 * <p>StatsStore インスタンスを直接触らず、入力も出力もマップ/タグで受け渡す。</p>
 */
public final class StatsNbtCodec {
    /** 現在のスキーマバージョン。 */
    public static final int DATA_VERSION = 3;

    private StatsNbtCodec() {}

    public static class_2487 encodeRoot(Map<String, PlayerStats> players, Set<String> blocked,
                                        int topLimit, boolean includeFakePlayers) {
        class_2487 root = new class_2487();
        // Always writes the current version, so a file saved once is no longer treated as an older
        // format at the next load.
        root.method_10569("dataVersion", DATA_VERSION);
        root.method_10569("topLimit", topLimit);
        root.method_10556("includeFakePlayers", includeFakePlayers);

        class_2487 playersTag = new class_2487();
        for (Map.Entry<String, PlayerStats> e : players.entrySet()) {
            // Each map key becomes a tag key, so the UUID string comes back as the lookup key on
            // decode.
            playersTag.method_10566(e.getKey(), encodePlayer(e.getValue()));
        }
        root.method_10566("players", playersTag);

        class_2499 blockedTag = new class_2499();
        for (String u : blocked) {
            blockedTag.add(class_2519.method_23256(u));
        }
        root.method_10566("blocked", blockedTag);
        return root;
    }

    /**
     * @param playersOut   PlayerStats を書き込む map
     * @param blockedOut   ブロック済み UUID を集める set
     * @param topLimitHolder   タグに正の値があるときだけ上書きされる holder
     * @param includeFakePlayersHolder タグに値があるときだけ上書きされる holder
     */
    public static void decodeRoot(class_2487 root,
                                  Map<String, PlayerStats> playersOut,
                                  Set<String> blockedOut,
                                  int[] topLimitHolder,
                                  boolean[] includeFakePlayersHolder) {
        if (root.method_10545("topLimit")) {
            int v = NbtCompat.getInt(root, "topLimit", 0);
            // Zero or negative stored limits are ignored, and the holder keeps the value the
            // caller put in it.
            if (v > 0) topLimitHolder[0] = v;
        }
        if (root.method_10545("includeFakePlayers")) {
            // Read only when the key is present, so a file without it keeps the caller's current
            // switch.
            includeFakePlayersHolder[0] = NbtCompat.getBoolean(root, "includeFakePlayers", true);
        }

        class_2487 playersTag = NbtCompat.getCompound(root, "players");
        for (String uuid : playersTag.method_10541()) {
            // An entry already in playersOut under the same UUID is replaced, not merged.
            PlayerStats ps = decodePlayer(uuid, NbtCompat.getCompound(playersTag, uuid));
            playersOut.put(uuid, ps);
        }

        class_2499 blockedTag = NbtCompat.getStringList(root, "blocked");
        for (int i = 0; i < blockedTag.size(); i++) {
            String u = NbtCompat.getString(blockedTag, i);
            // Empty strings are skipped, so they never enter the blocked set.
            if (!u.isEmpty()) blockedOut.add(u);
        }
    }

    public static class_2487 encodePlayer(PlayerStats ps) {
        class_2487 t = new class_2487();
        // A non-null name is written even when empty, while an alias is written only when it is
        // not blank.
        if (ps.playerName != null) {
            t.method_10582("name", ps.playerName);
        }
        if (ps.displayAlias != null && !ps.displayAlias.isBlank()) {
            t.method_10582("alias", ps.displayAlias);
        }
        return t;
    }

    public static PlayerStats decodePlayer(String uuid, class_2487 t) {
        PlayerStats ps = new PlayerStats();
        // The UUID comes from the tag key, because the per-player compound does not store it.
        ps.uuid = uuid;
        ps.playerName = NbtCompat.getString(t, "name");
        ps.displayAlias = NbtCompat.getString(t, "alias");
        return ps;
    }

}
