// Stand-in for Minecraft's NbtComponent (custom data on a stack), written from this mod's calls.
package net.minecraft;

import java.util.function.Consumer;

public final class class_9279 {
    /** DEFAULT */
    public static final class_9279 field_49302 = new class_9279(new class_2487());

    private final class_2487 nbt;

    private class_9279(class_2487 nbt) {
        this.nbt = nbt;
    }

    /** of */
    public static class_9279 method_57456(class_2487 nbt) {
        return new class_9279(nbt.method_10553());
    }

    /** set(type, stack, modifier): edits a copy of the stack's data and stores it back. */
    public static void method_57452(class_9331<class_9279> type, class_1799 stack, Consumer<class_2487> modifier) {
        class_2487 copy = stack.method_58695(type, field_49302).method_57461();
        modifier.accept(copy);
        stack.method_57379(type, new class_9279(copy));
    }

    /** copyNbt */
    public class_2487 method_57461() {
        return nbt.method_10553();
    }
}
