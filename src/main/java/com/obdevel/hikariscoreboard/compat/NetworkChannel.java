/*
 * Carries raw byte payloads over named channels, using one payload type per channel identifier.
 * payloadId creates and registers that type in both directions on first use, and send,
 * registerReceiver and registerChannel all go through it, so each channel is registered once
 * whichever of them is called first. Outgoing data is written by a caller callback into a fresh
 * buffer and copied into a byte array, and incoming arrays are wrapped back into a buffer for the
 * Receiver. The join and disconnect helpers forward connection events, taking the player from the
 * network handler.
 */
package com.obdevel.hikariscoreboard.compat;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

@SuppressWarnings("deprecation")
public final class NetworkChannel {
    /**
     * Holds one payload id per channel. computeIfAbsent on this map keeps registration to once per
     * channel, and the map also supplies the id carried by every RawPayload.
     */
    private static final Map<class_2960, class_8710.class_9154<RawPayload>> CHANNEL_IDS = new ConcurrentHashMap<>();

    private NetworkChannel() {
    }

    /**
     * The encoder writes the stored bytes, and the decoder reads every readable byte into a new
     * array. A payload therefore spans the whole packet body and is tagged with the id captured
     * here.
     */
    private static class_9139<class_9129, RawPayload> codecFor(class_8710.class_9154<RawPayload> id) {
        return class_8710.method_56484(
                (payload, buf) -> buf.method_52983(payload.data()),
                buf -> {
                    byte[] data = new byte[buf.readableBytes()];
                    buf.method_52979(data);
                    return new RawPayload(id, data);
                }
        );
    }

    private static class_8710.class_9154<RawPayload> payloadId(class_2960 channel) {
        return CHANNEL_IDS.computeIfAbsent(channel, key -> {
            class_8710.class_9154<RawPayload> id = new class_8710.class_9154<>(key);
            class_9139<class_9129, RawPayload> codec = codecFor(id);
            // Both directions share one codec, so every channel created here can be both sent and
            // received.
            PayloadTypeRegistry.playS2C().register(id, codec);
            PayloadTypeRegistry.playC2S().register(id, codec);
            return id;
        });
    }

    public static void registerChannel(class_2960 channel) {
        // Calling this before any send or receiver makes registration happen at a chosen time
        // rather than on first traffic.
        payloadId(channel);
    }

    public static boolean canSend(class_3222 player, class_2960 channel) {
        return ServerPlayNetworking.canSend(player, channel);
    }

    public static void send(class_3222 player, class_2960 channel, Consumer<class_2540> writer) {
        class_2540 buf = PacketByteBufs.create();
        writer.accept(buf);
        // The writer's output is copied into an array of exactly the readable length. For example,
        // a writer that puts one int leaves four readable bytes and gives a four-byte payload.
        byte[] data = new byte[buf.readableBytes()];
        buf.method_52979(data);
        ServerPlayNetworking.send(player, new RawPayload(payloadId(channel), data));
    }

    public static void registerReceiver(class_2960 channel, Receiver receiver) {
        // Each packet gets a fresh buffer wrapping the received array, so the Receiver reads from
        // the start, and the server is looked up from the sending player.
        ServerPlayNetworking.registerGlobalReceiver(payloadId(channel), (payload, context) -> receiver.receive(
                ServerCompat.server(context.player()),
                context.player(),
                new class_2540(Unpooled.wrappedBuffer(payload.data()))));
    }

    public static void onPlayJoin(ConnectionHandler handler) {
        ServerPlayConnectionEvents.JOIN.register((networkHandler, sender, server)
                -> handler.accept(server, networkHandler.method_32311()));
    }

    public static void onPlayDisconnect(ConnectionHandler handler) {
        ServerPlayConnectionEvents.DISCONNECT.register((networkHandler, server)
                -> handler.accept(server, networkHandler.method_32311()));
    }

    @FunctionalInterface
    public interface Receiver {
        void receive(MinecraftServer server, class_3222 player, class_2540 buffer);
    }

    @FunctionalInterface
    public interface ConnectionHandler {
        void accept(MinecraftServer server, class_3222 player);
    }

    private record RawPayload(class_8710.class_9154<RawPayload> channelId, byte[] data) implements class_8710 {
        @Override
        public class_8710.class_9154<RawPayload> method_56479() {
            return channelId;
        }
    }
}
