// Stand-in for Minecraft's Item, written from this mod's calls.
package net.minecraft;

public class class_1792 implements class_1935 {
    @Override
    public class_1792 method_8389() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }
}
