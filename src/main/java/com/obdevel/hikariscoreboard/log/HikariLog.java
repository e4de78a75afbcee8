package com.obdevel.hikariscoreboard.log;

import com.obdevel.hikariscoreboard.HikariscoreboardMod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's logger. Messages use SLF4J {} placeholders; a trailing Throwable is logged with its
 * stack trace.
 */
public final class HikariLog {
    private static final Logger LOGGER = LoggerFactory.getLogger(HikariscoreboardMod.MOD_ID);

    private HikariLog() {
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }
}
