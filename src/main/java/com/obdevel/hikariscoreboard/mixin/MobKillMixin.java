/*
 * Hooks the start of onDeath on living entities so that when a non-player dies by a server
 * player's hand, that player gets one kill credit and is marked dirty for broadcast. At most one
 * player is credited: method_5529's player wins, and method_5526 is checked only when the first is
 * not one.
 */
package com.obdevel.hikariscoreboard.mixin;

import com.obdevel.hikariscoreboard.events.MobKillListener;
import com.obdevel.hikariscoreboard.net.BroadcastScheduler;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Listen for living entity death events to track mob kills.
 */
@Mixin(class_1309.class) // LivingEntity
public class MobKillMixin {

    @Inject(method = "onDeath", at = @At("HEAD"))
    private void hikariscoreboard$onDeath(class_1282 source, CallbackInfo ci) {
        // Going through Object lets the mixin instance be tested against types its own class
        // doesn't extend.
        Object self = this;
        if (!(self instanceof class_1657)) {
            // Credit the player responsible for the damage first
            if (source.method_5529() instanceof class_3222 player) {
                MobKillListener.onKill(player, (class_1309) self);
                // Marked after the kill is recorded, so the next broadcast sees the new count.
                BroadcastScheduler.markPlayerDirty(player.method_5667());
            }
            // Otherwise the player that directly dealt it
            else if (source.method_5526() instanceof class_3222 shooter) {
                MobKillListener.onKill(shooter, (class_1309) self);
                BroadcastScheduler.markPlayerDirty(shooter.method_5667());
            }
        }
    }
}
