// Stand-in for Minecraft's ServerCommandSource: a player or the console, with a permission level.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    /** getPlayer: null for the console */
    public class_3222 method_44023() {
        return player;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** getPermissions */
    public class_12096 method_75037() {
        return class_12096.ofLevel(level);
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // Ignores broadcastToOps; the game also relays it to operators.
        method_45068(feedback.get());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        // Flattens to plain text, dropping the message's own styling, unlike the game.
        method_45068(class_2561.method_43470(message.getString()).method_27692(class_124.field_1061));
    }

    /** sendMessage */
    public void method_45068(class_2561 message) {
        if (player != null) {
            player.method_64398(message);
        } else {
            server.sendConsoleMessage(message);
        }
    }
}
