/*
 * Adds one to a server player's "deaths" stat each time their onDeath completes, then marks them
 * dirty for the next broadcast.
 */
package com.obdevel.hikariscoreboard.mixin;

import com.obdevel.hikariscoreboard.net.BroadcastScheduler;
import com.obdevel.hikariscoreboard.service.StatsService;

import net.minecraft.class_1282;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Listen for player death events to track player deaths ({@code deaths}).
 */
@Mixin(class_3222.class) // ServerPlayerEntity
public class PlayerDeathMixin {

    /**
     * RETURN runs only after onDeath finishes normally, so a death that throws partway through is
     * not counted.
     */
    @Inject(method = "onDeath", at = @At("RETURN"))
    private void hikariscoreboard$onDeath(class_1282 source, CallbackInfo ci) {
        class_3222 self = (class_3222) (Object) this;
        // The current display name travels with the UUID.
        StatsService.addStat(self.method_5667(), self.method_5477().getString(),
            "deaths", 1L);
        BroadcastScheduler.markPlayerDirty(self.method_5667());
    }
}
