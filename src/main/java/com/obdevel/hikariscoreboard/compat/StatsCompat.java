/*
 * Opens stat handlers on a given file and, once per process, touches every entry of every stat
 * type so that each stat object has been created.
 */
package com.obdevel.hikariscoreboard.compat;

import java.nio.file.Path;

import net.minecraft.class_2378;
import net.minecraft.class_3442;
import net.minecraft.class_3448;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

@SuppressWarnings("deprecation")
public final class StatsCompat {
    private static final class_2378<class_3448<?>> STAT_TYPES = class_7923.field_41193;
    /**
     * volatile keeps the early-return read consistent across threads, and synchronized on
     * warmUpStatObjects stops two callers from running the loops at the same time.
     */
    private static volatile boolean warmedUp = false;

    private StatsCompat() {
    }

    public static class_3442 openStatHandler(MinecraftServer server, Path statsFile) {
        return new class_3442(server, statsFile);
    }

    public static synchronized void warmUpStatObjects() {
        if (warmedUp) {
            return;
        }
        for (class_3448<?> type : STAT_TYPES) {
            createAllStats(type);
        }
        // Set only after all the loops finish, so an exception partway through leaves it false and
        // a later call retries from the start.
        warmedUp = true;
    }

    private static <T> void createAllStats(class_3448<T> type) {
        for (T entry : type.method_14959()) {
            // The returned stat is discarded, because the call is made only for its side effect of
            // creating the stat for this entry.
            type.method_14956(entry);
        }
    }
}
