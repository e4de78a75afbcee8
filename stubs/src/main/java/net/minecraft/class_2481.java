// Stand-in for Minecraft's NbtByte (booleans are stored as bytes).
package net.minecraft;

public record class_2481(byte value) implements class_2520 {
    @Override
    public class_2520 method_10707() {
        return this;
    }
}
