// Stand-in for Minecraft's LivingEntity, written from this mod's calls.
package net.minecraft;

import java.util.UUID;

public abstract class class_1309 extends class_1297 {
    private float health = 20.0f;

    protected class_1309(class_1937 world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    /** getHealth */
    public float method_6032() {
        return health;
    }

    /** setHealth */
    public void method_6033(float health) {
        this.health = health;
    }

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return class_1799.field_8037;
    }
}
