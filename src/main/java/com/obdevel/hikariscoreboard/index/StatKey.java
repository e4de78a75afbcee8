package com.obdevel.hikariscoreboard.index;

import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;

// The identity of one indexable stat: the stat type plus its sub-id (mob id for MOB_KILL, item id
// for ITEM_MINED, block id for BLOCK_PLACED, "" otherwise). Entry decoration never enters the
// key, so lines reading the same stat share one index.
public record StatKey(ScoreboardManager.StatType type, String subId) {

    public StatKey {
        // Null and "" become the same key for equals and hashCode.
        subId = subId == null ? "" : subId;
    }

    public static StatKey of(ScoreboardManager.PlayerSettings settings) {
        // Other stat types get "" even if the settings carry a mob, item or block id, so all their
        // lines share one key.
        String sub = switch (settings.statType) {
            case MOB_KILL -> settings.mobId;
            case ITEM_MINED -> settings.itemId;
            case BLOCK_PLACED -> settings.blockId;
            default -> "";
        };
        return new StatKey(settings.statType, sub);
    }

    // Rebuild settings carrying only the fields this key represents.
    public ScoreboardManager.PlayerSettings settings() {
        // Round-trips: StatKey.of(key.settings()) equals key, because the matching field holds
        // subId and subId is never null.
        var s = new ScoreboardManager.PlayerSettings();
        s.statType = type;
        s.mobId = type == ScoreboardManager.StatType.MOB_KILL ? subId : "";
        s.itemId = type == ScoreboardManager.StatType.ITEM_MINED ? subId : "";
        s.blockId = type == ScoreboardManager.StatType.BLOCK_PLACED ? subId : "";
        return s;
    }

    // PING / HEALTH / PLAYER_LEVEL never get an index; every other stat type does.
    public boolean indexable() {
        // The default is true, so any stat type added later is indexable unless listed here.
        return switch (type) {
            case PING, HEALTH, PLAYER_LEVEL -> false;
            default -> true;
        };
    }
}
