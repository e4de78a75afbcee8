// Stand-in for Minecraft's ServerPlayerEntity, written from this mod's calls.
package net.minecraft;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    /** networkHandler */
    public class_3244 field_13987;
    private final class_3442 statHandler;
    private final MinecraftServer server;

    public class_3222(MinecraftServer server, class_3218 world, UUID uuid, String name, class_3442 statHandler) {
        super(world, uuid, name);
        this.server = server;
        this.statHandler = statHandler;
    }

    /** getStatHandler */
    public class_3442 method_14248() {
        return statHandler;
    }

    /** getServerWorld / getEntityWorld */
    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    /** getCommandSource */
    public class_2168 method_64396() {
        return new class_2168(server, this, server.method_3760().permissionLevelOf(method_5667()));
    }

    /** sendMessage(text): chat to this player */
    public void method_64398(class_2561 message) {
        method_7353(message, false);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        field_13987.method_14364(new class_7439(message, overlay));
    }

    @Override
    public OptionalInt method_17355(class_3908 factory) {
        OptionalInt syncId = super.method_17355(factory);
        syncId.ifPresent(id -> field_13987.method_14364(new class_3944(id, field_7512.method_17358(), factory.method_5476())));
        return syncId;
    }

    @Override
    public void method_7346() {
        if (field_7512 != null) field_13987.method_14364(new class_2815(field_7512.field_7763));
        super.method_7346();
    }
}
