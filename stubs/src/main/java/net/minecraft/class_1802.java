// Stand-in for Minecraft's Items, written from this mod's calls.
package net.minecraft;

public final class class_1802 {
    /** AIR */
    public static final class_1792 field_8162 = new class_1792();

    private class_1802() {
    }
}
