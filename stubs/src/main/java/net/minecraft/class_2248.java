// Stand-in for Minecraft's Block, written from this mod's calls.
package net.minecraft;

public class class_2248 implements class_1935 {
    /** The block's own item; air when it has none. Set when the registries are built. */
    class_1792 item;

    @Override
    public class_1792 method_8389() {
        return item == null ? class_1802.field_8162 : item;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41175.method_10221(this));
    }
}
