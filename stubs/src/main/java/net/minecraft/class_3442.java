// Stand-in for Minecraft's ServerStatHandler: a player's stats file in the game's JSON layout
// ({"stats":{"minecraft:mined":{"minecraft:stone":3}},"DataVersion":...}), read when opened.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_3442 extends class_3469 {
    private final Path file;

    public class_3442(MinecraftServer server, Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                parse(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                // The game logs an unreadable stats file and starts from empty stats.
            }
        }
    }

    private void parse(JsonElement json) {
        JsonObject stats = json.getAsJsonObject().getAsJsonObject("stats");
        if (stats == null) return;
        for (Map.Entry<String, JsonElement> typeEntry : stats.entrySet()) {
            class_3448<?> type = class_7923.field_41193.method_63535(class_2960.method_12829(typeEntry.getKey()));
            if (type != null) readType(type, typeEntry.getValue().getAsJsonObject());
        }
    }

    private <T> void readType(class_3448<T> type, JsonObject values) {
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            class_2960 id = class_2960.method_12829(e.getKey());
            if (id != null && type.method_14959().method_10250(id)) {
                this.values.put(type.method_14956(type.method_14959().method_63535(id)), e.getValue().getAsInt());
            }
        }
    }

    /** save */
    public void method_14912() {
        JsonObject stats = new JsonObject();
        values.forEach((stat, value) -> write(stats, stat, value));
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        root.addProperty("DataVersion", 4671);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> void write(JsonObject stats, class_3445<T> stat, int value) {
        String typeId = class_7923.field_41193.method_10221(stat.method_14949()).toString();
        if (!stats.has(typeId)) stats.add(typeId, new JsonObject());
        stats.getAsJsonObject(typeId).addProperty(stat.method_14949().method_14959().method_10221(stat.method_14951()).toString(), value);
    }
}
