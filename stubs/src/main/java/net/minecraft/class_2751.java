// Stand-in for Minecraft's ScoreboardObjectiveUpdateS2CPacket (mode 0 add, 1 remove, 2 update).
package net.minecraft;

public class class_2751 implements class_2596 {
    public final String name;
    public final class_2561 displayName;
    public final int mode;

    public class_2751(class_266 objective, int mode) {
        this.name = objective.method_1113();
        this.displayName = objective.method_1114();
        this.mode = mode;
    }
}
