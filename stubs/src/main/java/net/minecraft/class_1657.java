// Stand-in for Minecraft's PlayerEntity, written from this mod's calls.
package net.minecraft;

import java.util.OptionalInt;
import java.util.UUID;

public abstract class class_1657 extends class_1309 {
    /** experienceLevel */
    public int field_7520;
    /** currentScreenHandler; null while no screen is open in this stand-in */
    public class_1703 field_7512;
    private final class_1661 inventory = new class_1661(this);
    private int nextSyncId;

    protected class_1657(class_1937 world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    /** sendMessage(text, overlay) */
    public abstract void method_7353(class_2561 message, boolean overlay);

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.method_7391() : class_1799.field_8037;
    }

    /** openHandledScreen: closes the open screen first, as the game does. */
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != null) method_7346();
        nextSyncId = nextSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(nextSyncId, inventory, this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        return OptionalInt.of(nextSyncId);
    }

    /** closeHandledScreen */
    public void method_7346() {
        class_1703 handler = field_7512;
        field_7512 = null;
        if (handler != null) handler.method_7595(this);
    }
}
