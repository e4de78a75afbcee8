// Stand-in for Minecraft's StatType over its registry, written from this mod's calls.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

public class class_3448<T> {
    private final class_2378<T> registry;
    private final Map<T, class_3445<T>> stats = new IdentityHashMap<>();

    public class_3448(class_2378<T> registry) {
        this.registry = registry;
    }

    /** getOrCreateStat: one Stat object per value */
    public synchronized class_3445<T> method_14956(T value) {
        return stats.computeIfAbsent(value, v -> new class_3445<>(this, v));
    }

    /** hasStat */
    public synchronized boolean method_14958(T value) {
        return stats.containsKey(value);
    }

    /** getRegistry */
    public class_2378<T> method_14959() {
        return registry;
    }
}
