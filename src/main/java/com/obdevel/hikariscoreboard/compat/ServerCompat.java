/*
 * Gathers server and player lookups behind static helpers: the tick time samples, the run
 * directory, the server that owns a player's world, and the latency reported by the player's
 * network handler.
 */
package com.obdevel.hikariscoreboard.compat;

import java.nio.file.Path;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

@SuppressWarnings("deprecation")
public final class ServerCompat {
    private ServerCompat() {
    }

    public static long[] tickTimes(MinecraftServer server) {
        return server.method_54835();
    }

    public static Path runDirectory(MinecraftServer server) {
        return server.method_3831();
    }

    public static MinecraftServer server(class_3222 player) {
        return player.method_51469().method_8503();
    }

    public static int ping(class_3222 player) {
        return player.field_13987.method_52405();
    }
}
