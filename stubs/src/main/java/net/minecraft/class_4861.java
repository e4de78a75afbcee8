// Stand-in for Minecraft's ForgingScreenHandler: two input slots and an output slot, then the
// player's 36 inventory slots.
package net.minecraft;

public abstract class class_4861 extends class_1703 {
    /** output */
    protected final class_1731 field_22479 = new class_1731();
    /** input */
    protected final class_1263 field_22480 = new class_1277(2);
    /** player */
    protected final class_1657 field_22482;

    protected class_4861(class_3917<?> type, int syncId, class_1661 playerInventory) {
        super(type, syncId);
        this.field_22482 = playerInventory.field_7546;
        method_7621(new class_1735(field_22480, 0, 27, 47));
        method_7621(new class_1735(field_22480, 1, 76, 47));
        method_7621(new class_1735(field_22479, 0, 134, 47));
        for (int i = 0; i < 36; i++) {
            int index = i < 27 ? i + 9 : i - 27;
            method_7621(new class_1735(playerInventory, index, 8 + i % 9 * 18, i < 27 ? 84 + i / 9 * 18 : 142));
        }
    }

    /** updateResult */
    public abstract void method_24928();

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037;
    }
}
