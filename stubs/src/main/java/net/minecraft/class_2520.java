// Stand-in for Minecraft's NbtElement, written from this mod's calls.
package net.minecraft;

public interface class_2520 {
    /** copy */
    class_2520 method_10707();
}
