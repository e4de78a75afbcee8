// Stand-in for Minecraft's World, written from this mod's calls.
package net.minecraft;

public abstract class class_1937 {
    /** isClient: this stand-in only has server worlds. */
    public boolean method_8608() {
        return false;
    }
}
