package com.obdevel.hikariscoreboard.storage;

/**
 * ランキングエントリの最小表現。表示名と値のみを保持する。
 */
public record RankingEntry(String name, long value) {}
