// Stand-in for Minecraft's Stat: one value of one stat type.
package net.minecraft;

public final class class_3445<T> {
    private final class_3448<T> type;
    private final T value;

    class_3445(class_3448<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** getType */
    public class_3448<T> method_14949() {
        return type;
    }

    /** getValue */
    public T method_14951() {
        return value;
    }
}
