// Stand-in for Minecraft's PlayerInventory: 36 main slots (0-8 the hotbar), then armour and offhand.
package net.minecraft;

public class class_1661 extends class_1277 {
    /** player */
    public final class_1657 field_7546;
    /** selectedSlot */
    public int field_7545;

    public class_1661(class_1657 player) {
        super(41);
        this.field_7546 = player;
    }

    /** getMainHandStack */
    public class_1799 method_7391() {
        return method_5438(field_7545);
    }
}
