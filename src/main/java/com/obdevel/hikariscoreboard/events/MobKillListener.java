package com.obdevel.hikariscoreboard.events;

import com.obdevel.hikariscoreboard.service.StatsService;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * Handles a player killing a mob. No stat is recorded here; the listener only
 * keeps the player's name registered with the mod.
 */
public final class MobKillListener {
    private MobKillListener() {}

    /**
     * Runs on every kill and hands the player's uuid and current name to StatsService.touchPlayer.
     */
    public static void onKill(class_3222 player, class_1309 mob) {
        StatsService.touchPlayer(player.method_5667(), player.method_5477().getString());
    }
}
