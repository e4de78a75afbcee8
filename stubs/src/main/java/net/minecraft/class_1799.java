// Stand-in for Minecraft's ItemStack with data components, written from this mod's calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private int count;
    /**
     * Starts empty: unlike the game, no item default components are merged in, so get sees only
     * values set here.
     */
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? class_1802.field_8162 : item.method_8389();
        this.count = count;
    }

    /** getItem */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    /** copy */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }

    /** getOrDefault */
    public <T> T method_58695(class_9331<T> type, T fallback) {
        T value = method_58694(type);
        return value != null ? value : fallback;
    }

    /** set: returns the previous value */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        if (this == field_8037) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** apply(type, default, operator) */
    public <T> T method_57368(class_9331<T> type, T fallback, UnaryOperator<T> operator) {
        return method_57379(type, operator.apply(method_58695(type, fallback)));
    }

    /** getName: the custom name if set, else the item's id */
    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.field_49631);
        // Falls back to the registry id text, where the game uses the item's translated name.
        return custom != null ? custom : class_2561.method_43470(String.valueOf(method_7909()));
    }
}
