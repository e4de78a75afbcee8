/*
 * Answers whether a command source or a server player holds a numeric permission level; the player
 * overload derives a source from the player and defers to the source overload, so both share one
 * check.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_12087;
import net.minecraft.class_12094;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

/**
 * Permission-level checks through the game's permission predicates.
 */
public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static boolean hasPermissionLevel(class_2168 source, int level) {
        return source.method_75037().hasPermission(new class_12087.class_12089(class_12094.method_75027(level)));
    }

    public static boolean hasPermissionLevel(class_3222 player, int level) {
        return hasPermissionLevel(player.method_64396(), level);
    }
}
