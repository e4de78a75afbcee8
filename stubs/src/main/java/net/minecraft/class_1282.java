// Stand-in for Minecraft's DamageSource, written from this mod's calls.
package net.minecraft;

public class class_1282 {
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(class_1297 source, class_1297 attacker) {
        this.source = source;
        this.attacker = attacker;
    }

    /** getSource: the direct source, e.g. an arrow */
    public class_1297 method_5526() {
        return source;
    }

    /** getAttacker: the one responsible */
    public class_1297 method_5529() {
        return attacker;
    }
}
