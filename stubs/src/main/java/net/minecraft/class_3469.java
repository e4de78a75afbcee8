// Stand-in for Minecraft's StatHandler: a value per stat, written from this mod's calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3469 {
    protected final Map<class_3445<?>, Integer> values = new ConcurrentHashMap<>();

    /** setStat */
    public void method_15023(class_1657 player, class_3445<?> stat, int value) {
        values.put(stat, value);
    }

    /** increaseStat */
    public void method_15022(class_1657 player, class_3445<?> stat, int amount) {
        method_15023(player, stat, (int) Math.min((long) method_15025(stat) + amount, Integer.MAX_VALUE));
    }

    /** getStat(stat) */
    public int method_15025(class_3445<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    /** getStat(type, value) */
    public <T> int method_15024(class_3448<T> type, T value) {
        return type.method_14958(value) ? method_15025(type.method_14956(value)) : 0;
    }
}
