// Stand-in for Minecraft's Entity, written from this mod's calls.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
    private final UUID uuid;
    private final String name;
    private final class_1937 world;

    protected class_1297(class_1937 world, UUID uuid, String name) {
        this.world = world;
        this.uuid = uuid;
        this.name = name;
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** getName */
    public class_2561 method_5477() {
        // No custom-name or type-name lookup, unlike the game's Entity.
        return class_2561.method_43470(name);
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }
}
