/*
 * Puts command setup and feedback behind static helpers: register hooks a Registrar into the
 * Fabric command registration event, and sendFeedback hands a prepared message to a command
 * source.
 */
package com.obdevel.hikariscoreboard.compat;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2561;

public final class CommandCompat {
    private CommandCompat() {
    }

    public static void register(Registrar registrar) {
        // The registry access and environment arguments are dropped, so the Registrar sees only
        // the dispatcher each time the event fires.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                registrar.register(dispatcher));
    }

    public static void sendFeedback(class_2168 source, class_2561 message, boolean broadcastToOps) {
        // The supplier returns the same message instance every time it is evaluated.
        source.method_9226(() -> message, broadcastToOps);
    }

    @FunctionalInterface
    public interface Registrar {
        void register(CommandDispatcher<class_2168> dispatcher);
    }
}
