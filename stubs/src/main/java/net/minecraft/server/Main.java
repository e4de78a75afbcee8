// Stand-in for the game's dedicated server: loads the mod the way Fabric Loader does (the "main"
// entrypoints of fabric.mod.json), fires the lifecycle, tick, command, connection and networking
// events, and takes console lines on standard input. Every packet a client is sent is printed as
// one line on standard output. Mixins are not applied: there is no Mixin runtime here.
package net.minecraft.server;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;
import com.obdevel.hikariscoreboard.network.TwinPackets;
import com.obdevel.hikariscoreboard.protocol.RankingV2Codec;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11560;
import net.minecraft.class_1268;
import net.minecraft.class_1703;
import net.minecraft.class_1706;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2680;
import net.minecraft.class_2736;
import net.minecraft.class_2751;
import net.minecraft.class_2757;
import net.minecraft.class_2815;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3442;
import net.minecraft.class_3448;
import net.minecraft.class_3468;
import net.minecraft.class_3944;
import net.minecraft.class_3965;
import net.minecraft.class_3988;
import net.minecraft.class_5218;
import net.minecraft.class_7439;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9006;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

public final class Main {
    private static boolean modsInitialized;

    private final MinecraftServer server;
    private final class_3218 world;
    private final PrintStream out;
    private final Map<String, class_3222> players = new ConcurrentHashMap<>();
    /** Each open screen's slots (number to printed name and lore) as its client was last sent them. */
    private final Map<class_3222, Map<Integer, String>> sentSlots = new ConcurrentHashMap<>();

    /** Loads the mods (once per process, as Fabric Loader does), then starts a server in runDir. */
    public Main(Path runDir, PrintStream out) throws Exception {
        this.out = out;
        Files.createDirectories(runDir.resolve("world").resolve("stats"));
        server = new MinecraftServer(runDir, out::println);
        world = new class_3218(server);
        synchronized (Main.class) {
            if (!modsInitialized) {
                FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
                modsInitialized = true;
            }
        }
        server.registerCommands();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    public static void main(String[] args) throws Exception {
        Main host = new Main(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // End of input stops the server like "stop".
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        // The server thread, at 20 ticks a second. A console line runs between ticks, at most one
        // a second, so that piped input is taken at a typist's pace and the mod's work of each
        // line (sends, index builds) shows before the next.
        long next = System.nanoTime();
        for (int sinceLine = 20; ; sinceLine++) {
            String line = sinceLine >= 20 ? lines.poll() : null;
            if (line != null) {
                sinceLine = 0;
                if (line.trim().equals("stop")) {
                    host.stop();
                    System.exit(0);
                }
                host.console(line);
            }
            host.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public class_3222 player(String name) {
        class_3222 p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
        return p;
    }

    /** Runs n server ticks; after each, every open screen's changed slots are sent, as players' ticks do. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            sentSlots.forEach(this::sendChangedSlots);
        }
    }

    private void sendChangedSlots(class_3222 player, Map<Integer, String> sent) {
        if (player.field_7512 == null) return;
        Map<Integer, String> now = slots(player.field_7512);
        for (class_1735 slot : player.field_7512.field_7761) {
            String shown = now.getOrDefault(slot.field_7874, "(empty)");
            if (!shown.equals(sent.getOrDefault(slot.field_7874, "(empty)"))) printSlot(player, slot.field_7874, shown);
        }
        sentSlots.put(player, now);
    }

    /** SERVER_STOPPING fires, then online players' stats files are saved. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // Only online players' stats files are saved; no DISCONNECT event fires and no one is
        // removed from the player manager. In the game, a stopping server disconnects each player,
        // so Fabric's DISCONNECT handlers run for every player still online.
        for (class_3222 p : server.method_3760().method_14571()) p.method_14248().method_14912();
    }

    /** One console line, on the server thread. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 ? w[2] : "vanilla");
                case "leave" -> leave(player(w[1]));
                case "op" -> server.method_3760().setOpLevel(player(w[1]).method_5667(), w.length > 2 ? Integer.parseInt(w[2]) : 4);
                case "as" -> server.method_3734().method_44252(player(w[1]).method_64396(), w[2]);
                case "suggest" -> suggest(player(w[1]).method_64396(), w.length > 2 ? w[2] : "");
                case "break" -> breakBlock(player(w[1]), block(w[2]));
                case "place" -> place(player(w[1]), w[2]);
                case "trade" -> trade(player(w[1]));
                case "stat" -> stat(player(w[1]), w[2].split("\\s+"));
                case "level" -> player(w[1]).field_7520 = Integer.parseInt(w[2]);
                case "health" -> player(w[1]).method_6033(Float.parseFloat(w[2]));
                // Latency is set directly from the console value. In the game, the server measures
                // it from keep-alive replies.
                case "ping" -> player(w[1]).field_13987.latency = Integer.parseInt(w[2]);
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "rename" -> rename(player(w[1]), w.length > 2 ? w[2] : "");
                case "close" -> player(w[1]).method_7346();
                case "send" -> send(player(w[1]), w[2].split("\\s+", 2));
                default -> server.method_3734().method_44252(server.method_3739(), line.trim());
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e.getMessage());
        }
    }

    private void join(String name, String kind) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = kind.equals("bot")
                ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                : accountUuid(name);
        Set<class_2960> channels = switch (kind) {
            case "v1" -> Set.of(TwinPackets.RANKING_DATA, TwinPackets.PLAYER_LIST_RESPONSE);
            case "v2" -> Set.of(TwinPackets.RANKING_DATA, TwinPackets.PLAYER_LIST_RESPONSE, TwinPackets.RANKING_V2);
            case "vanilla", "bot" -> Set.of();
            default -> throw new IllegalArgumentException("Unknown client kind " + kind);
        };
        Path statsFile = server.method_27050(class_5218.field_24181).resolve(uuid + ".json");
        class_3222 player = new class_3222(server, world, uuid, name, new class_3442(server, statsFile));
        class_3244 handler = new class_3244(player, channels);
        handler.listener = packet -> print(name, packet);
        server.method_73550().comp_4407().method_14508(new class_11560(uuid, name));
        server.method_3760().addPlayer(player);
        players.put(name.toLowerCase(Locale.ROOT), player);
        out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, server);
    }

    /** A fixed version-4 UUID per name: one account, one UUID, unlike the offline-mode one. */
    public static UUID accountUuid(String name) {
        UUID h = UUID.nameUUIDFromBytes(("Account:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        return new UUID(h.getMostSignificantBits() & ~0xF000L | 0x4000L, h.getLeastSignificantBits());
    }

    private void leave(class_3222 player) {
        if (player.field_7512 != null) player.method_7346();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        player.method_14248().method_14912();
        server.method_3760().removePlayer(player);
        players.remove(player.method_5477().getString().toLowerCase(Locale.ROOT));
        out.println(player.method_5477().getString() + " left the game");
    }

    private void suggest(class_2168 source, String partial) {
        ParseResults<class_2168> parse = server.method_3734().method_9235().parse(partial, source);
        List<Suggestion> list = server.method_3734().method_9235().getCompletionSuggestions(parse).join().getList();
        out.println("Suggestions: " + list.stream().map(Suggestion::getText).collect(Collectors.joining(", ")));
    }

    private static class_2248 block(String id) {
        class_2960 key = class_2960.method_60654(id);
        if (!class_7923.field_41175.method_10250(key)) throw new IllegalArgumentException("Unknown block " + id);
        return class_7923.field_41175.method_63535(key);
    }

    private void breakBlock(class_3222 player, class_2248 block) {
        // Only the block's class_3468.field_15427 stat is raised, and AFTER then fires with a
        // class_2338 and a class_2680 built with no arguments and a null block entity; nothing in
        // any world changes. In the game, AFTER fires after a real break, with the broken block's
        // own position and state.
        player.method_14248().method_15022(player, class_3468.field_15427.method_14956(block), 1);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, new class_2338(), new class_2680(), null);
    }

    /** The item placed is the block item of that id, or else the block's own item. */
    private void place(class_3222 player, String id) {
        class_2960 key = class_2960.method_60654(id);
        class_1792 item = class_7923.field_41178.method_10250(key) ? class_7923.field_41178.method_63535(key) : block(id).method_8389();
        if (!(item instanceof class_1747)) throw new IllegalArgumentException("Nothing places " + id);
        // The item goes into the selected hotbar slot, and its class_3468.field_15372 stat is
        // raised before UseBlockCallback fires, so a handler here already sees the new count. In
        // the game, UseBlockCallback runs before the held item acts on the block, and the hit
        // result names the aimed-at block rather than an empty class_3965.
        player.method_31548().method_5447(player.method_31548().field_7545, new class_1799(item));
        player.method_14248().method_15022(player, class_3468.field_15372.method_14956(item), 1);
        UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, new class_3965());
    }

    private void trade(class_3222 player) {
        player.method_14248().method_15022(player, class_3468.field_15419.method_14956(class_3468.field_15378), 1);
        UseEntityCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, new class_3988(world), null);
    }

    private void stat(class_3222 player, String[] args) {
        class_3448<?> type = class_7923.field_41193.method_63535(class_2960.method_60654(args[0]));
        if (type == null) throw new IllegalArgumentException("Unknown stat type " + args[0]);
        setStat(player, type, class_2960.method_60654(args[1]), Integer.parseInt(args[2]));
    }

    private static <T> void setStat(class_3222 player, class_3448<T> type, class_2960 id, int value) {
        if (!type.method_14959().method_10250(id)) throw new IllegalArgumentException("Unknown id " + id);
        player.method_14248().method_15023(player, type.method_14956(type.method_14959().method_63535(id)), value);
    }

    private void click(class_3222 player, int slot) {
        if (player.field_7512 == null) throw new IllegalStateException("No screen is open");
        player.field_7512.method_7593(slot, 0, class_1713.field_7790, player);
    }

    private void rename(class_3222 player, String text) {
        if (!(player.field_7512 instanceof class_1706 anvil)) throw new IllegalStateException("No anvil screen is open");
        anvil.method_7625(text);
    }

    private void send(class_3222 player, String[] args) {
        class_2540 buf = PacketByteBufs.create();
        switch (args[0]) {
            case "player_list_request" -> { }
            case "block_toggle" -> buf.method_10788(args[1], 36);
            case "scoreboard_visibility" -> buf.method_52964(Boolean.parseBoolean(args[1]));
            default -> throw new IllegalArgumentException("Unknown payload " + args[0]);
        }
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        if (!ServerPlayNetworking.receive(player, class_2960.method_60655("hikariscoreboard", args[0]), data)) {
            out.println("Error: nothing receives " + args[0]);
        }
    }

    private void print(String name, class_2596 packet) {
        out.println("[" + name + "] " + describe(packet));
        class_3222 player = players.get(name.toLowerCase(Locale.ROOT));
        if (packet instanceof class_3944) {
            Map<Integer, String> slots = slots(player.field_7512);
            slots.forEach((slot, shown) -> printSlot(player, slot, shown));
            sentSlots.put(player, slots);
        } else if (packet instanceof class_2815) {
            sentSlots.remove(player);
        }
    }

    /** A screen's non-empty slots: number to name, then each lore line after " | ". */
    private static Map<Integer, String> slots(class_1703 screen) {
        Map<Integer, String> slots = new TreeMap<>();
        for (class_1735 slot : screen.field_7761) {
            if (!slot.method_7681()) continue;
            class_1799 stack = slot.method_7677();
            StringBuilder shown = new StringBuilder(stack.method_7964().getString());
            class_9290 lore = stack.method_58694(class_9334.field_49632);
            if (lore != null) lore.comp_2400().forEach(l -> shown.append(" | ").append(l.getString()));
            slots.put(slot.field_7874, shown.toString());
        }
        return slots;
    }

    private void printSlot(class_3222 player, int slot, String shown) {
        out.println("[" + player.method_5477().getString() + "]   slot " + slot + ": " + shown);
    }

    /** A packet as its client would read it. */
    static String describe(class_2596 packet) {
        if (packet instanceof class_7439 chat) return (chat.overlay() ? "action bar: " : "chat: ") + chat.content().getString();
        if (packet instanceof class_2751 o) {
            return switch (o.mode) {
                case 0 -> "sidebar objective " + o.name + " created: " + o.displayName.getString();
                case 1 -> "sidebar objective " + o.name + " removed";
                default -> "sidebar objective " + o.name + " retitled: " + o.displayName.getString();
            };
        }
        if (packet instanceof class_2736 d) return d.name.isEmpty() ? "sidebar cleared" : "sidebar shows " + d.name;
        if (packet instanceof class_2757 s) return "score " + s.comp_2122() + " = " + s.comp_2124();
        if (packet instanceof class_9006 r) return "score " + r.comp_2120() + " reset";
        if (packet instanceof class_3944 s) return "screen " + s.syncId() + " opened (" + s.screenHandlerType() + "): " + s.name().getString();
        if (packet instanceof class_2815 c) return "screen " + c.syncId() + " closed";
        if (packet instanceof class_2658 p) return describePayload(p.payload());
        return packet.toString();
    }

    @SuppressWarnings("unchecked")
    private static String describePayload(class_8710 payload) {
        class_2960 channel = payload.method_56479().comp_2242();
        class_9129 buf = new class_9129(Unpooled.buffer());
        ((class_9139<class_9129, class_8710>) PayloadTypeRegistry.playS2C().codec(channel)).encode(buf, payload);
        String head = channel + ": ";
        if (channel.equals(TwinPackets.RANKING_V2)) {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return head + RankingV2Codec.decode(bytes);
        }
        List<String> fields = new ArrayList<>();
        if (channel.equals(TwinPackets.RANKING_DATA)) {
            boolean hide = buf.readBoolean();
            fields.add("hide=" + hide);
            if (!hide) {
                fields.add("title=" + buf.method_10800(256));
                fields.add("entries=" + buf.method_10816());
                fields.add("total=" + buf.readLong());
                fields.add("rank=" + buf.method_10816());
                fields.add("value=" + buf.readLong());
                fields.add("self=" + buf.method_10800(64));
                for (int i = 0, n = buf.method_10816(); i < n; i++) fields.add(buf.method_10800(64) + "=" + buf.readLong());
            }
        } else if (channel.equals(TwinPackets.PLAYER_LIST_RESPONSE)) {
            for (int i = 0, n = buf.method_10816(); i < n; i++) {
                fields.add(buf.method_10800(36) + " " + buf.method_10800(64) + " bot=" + buf.readBoolean() + " blocked=" + buf.readBoolean());
            }
        } else {
            fields.add(buf.readableBytes() + " bytes");
        }
        return head + String.join(", ", fields);
    }
}
