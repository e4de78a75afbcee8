// Stand-in for Fabric API's ServerPlayNetworking: sends custom payloads to a player's network
// handler, and hands payloads a client sends (see receive) to the registered receivers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2658;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** True when the player's client declared it accepts this channel. */
    public static boolean canSend(class_3222 player, class_2960 channel) {
        return player.field_13987.clientChannels.contains(channel);
    }

    public static void send(class_3222 player, class_8710 payload) {
        player.field_13987.method_14364(new class_2658(payload));
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.comp_2242(), handler) == null;
    }

    /**
     * The host's part: a client sent these bytes on a channel. They are decoded with the channel's
     * client-to-server codec and handed to its receiver; false when nothing receives the channel.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_3222 player, class_2960 channel, byte[] data) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        class_9139<? super class_9129, ? extends class_8710> codec = PayloadTypeRegistry.playC2S().codec(channel);
        if (handler == null || codec == null) return false;
        class_8710 payload = codec.decode(new class_9129(Unpooled.wrappedBuffer(data)));
        handler.receive(payload, () -> player);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_3222 player();
    }
}
