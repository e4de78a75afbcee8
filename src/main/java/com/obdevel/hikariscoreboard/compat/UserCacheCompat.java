/*
 * Looks up and records name-to-UUID pairs in the server's user cache. Both lookups give an empty
 * result or null when no entry exists. nameByUuid also turns a null or blank cached name into
 * null, so callers get either a usable name or null.
 */
package com.obdevel.hikariscoreboard.compat;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_11560;
import net.minecraft.server.MinecraftServer;

@SuppressWarnings("deprecation")
public final class UserCacheCompat {
    private UserCacheCompat() {
    }

    public static Optional<UUID> uuidByName(MinecraftServer server, String name) {
        Optional<class_11560> entry = server.method_73550().comp_4407().method_14515(name);
        return entry.map(class_11560::comp_4422);
    }

    public static String nameByUuid(MinecraftServer server, UUID uuid) {
        Optional<class_11560> entry = server.method_73550().comp_4407().method_14512(uuid);
        if (entry.isEmpty()) {
            return null;
        }
        String name = entry.get().comp_4423();
        // A blank name such as "  " is treated the same as a missing entry.
        return name == null || name.isBlank() ? null : name;
    }

    public static void add(MinecraftServer server, UUID uuid, String name) {
        server.method_73550().comp_4407().method_14508(new class_11560(uuid, name));
    }
}
