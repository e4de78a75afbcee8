/*
 * Mutable identity record for one player, keyed by UUID string, holding the last observed name and
 * an optional fixed alias that displayName prefers over the name.
 */
package com.obdevel.hikariscoreboard.storage;

public class PlayerStats {
    String uuid;
    String playerName = "";
    String displayAlias = "";

    public String getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getDisplayAlias() {
        return displayAlias;
    }

    /**
     * 表示用のプレイヤー名。
     *
     * <p>優先順:</p>
     * <ol>
     *   <li>{@link #displayAlias} - 固定表示名</li>
     *   <li>{@link #playerName} - 最後に観測されたプレイヤー名</li>
     *   <li>UUID 短縮表記 ({@code "xxxxxxxx…[Unknown]"})</li>
     * </ol>
     *
     * <p>結果は 64 文字に切り詰める。</p>
     */
    public String displayName() {
        String name;
        if (displayAlias != null && !displayAlias.isBlank()) {
            name = displayAlias;
        } else if (playerName != null && !playerName.isBlank()) {
            name = playerName;
        } else {
            // Example: with no alias or name and a 36-character UUID, the result is its first 8
            // characters plus …[Unknown], 18 characters in all; a null uuid gives ?…[Unknown].
            String id = uuid != null ? uuid : "?";
            String short8 = id.length() > 8 ? id.substring(0, 8) : id;
            name = short8 + "…[Unknown]";
        }
        return name.length() <= 64 ? name : name.substring(0, 64);
    }
}
