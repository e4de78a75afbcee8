package com.obdevel.hikariscoreboard.storage;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * UUID が {@code OfflinePlayer:<name>} から生成されたオフライン UUID かどうかを判定する。
 * 名前そのままと小文字化した名前の両方で照合する。
 */
public final class FakePlayerDetector {
    private FakePlayerDetector() {}

    /**
     * {@code playerName} とその派生 (lowercase) を {@code OfflinePlayer:<name>} に通すと
     * {@code uuid} に一致するなら {@code true} (= オフライン UUID)。null/空名前は偽判定しない。
     */
    public static boolean isFakePlayer(UUID uuid, String playerName) {
        // Blank names can never match, so they are reported as real players without being hashed.
        if (playerName == null || playerName.isBlank()) return false;
        if (offlineUuid(playerName).equals(uuid)) return true;
        String lower = playerName.toLowerCase(Locale.ROOT);
        // The lowercase form is hashed only when it differs, which avoids a second identical hash.
        // "Steve" is checked as both "Steve" and "steve".
        if (!lower.equals(playerName) && offlineUuid(lower).equals(uuid)) return true;
        return false;
    }

    /**
     * This is a name-based (MD5, version 3) UUID over "OfflinePlayer:" plus the exact name as
     * UTF-8, so case changes the result.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
