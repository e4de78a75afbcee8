// Stand-in for Minecraft's EntityType, written from this mod's calls.
package net.minecraft;

public class class_1299<T> {
    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41177.method_10221(this));
    }
}
