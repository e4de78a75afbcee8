// Stand-in for Minecraft's NbtString, written from this mod's calls.
package net.minecraft;

public record class_2519(String value) implements class_2520 {
    /** of */
    public static class_2519 method_23256(String value) {
        return new class_2519(value);
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }
}
