// Stand-in for Minecraft's ScoreboardDisplayS2CPacket.
package net.minecraft;

public class class_2736 implements class_2596 {
    public final class_8646 slot;
    /** The objective's name, or "" to clear the slot. */
    public final String name;

    public class_2736(class_8646 slot, class_266 objective) {
        this.slot = slot;
        this.name = objective == null ? "" : objective.method_1113();
    }
}
