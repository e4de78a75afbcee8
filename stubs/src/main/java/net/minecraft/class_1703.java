// Stand-in for Minecraft's ScreenHandler, written from this mod's calls.
package net.minecraft;

public abstract class class_1703 {
    /** slots */
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    /** syncId */
    public final int field_7763;
    private final class_3917<?> type;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    /** getType */
    public class_3917<?> method_17358() {
        if (type == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return type;
    }

    /** addSlot */
    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        // No tracked-stack entries are added here, unlike the game.
        field_7761.add(slot);
        return slot;
    }

    /** getSlot */
    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    /** onSlotClick: this stand-in only carries out shift-clicks (through quickMove). */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType == class_1713.field_7794 && slotIndex >= 0 && slotIndex < field_7761.size()) {
            // Called once; the game repeats it while a matching non-empty stack comes back.
            method_7601(player, slotIndex);
        }
    }

    /** onClosed */
    public void method_7595(class_1657 player) {
    }

    /** canUse */
    public abstract boolean method_7597(class_1657 player);

    /** quickMove */
    public abstract class_1799 method_7601(class_1657 player, int slot);
}
