// Stand-in for Minecraft's CraftingResultInventory (one slot).
package net.minecraft;

public class class_1731 extends class_1277 {
    public class_1731() {
        super(1);
    }
}
