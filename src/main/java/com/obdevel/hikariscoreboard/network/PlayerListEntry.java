package com.obdevel.hikariscoreboard.network;

/**
 * Lightweight DTO representing a single player for the block-list GUI.
 */
public record PlayerListEntry(String uuid, String displayName, boolean isBot, boolean isBlocked) {
}
