// Stand-in for Minecraft's NbtCompound, with the fallback getters of 1.21.5+, written from this
// mod's calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    /**
     * Keeps insertion order; the game's compound uses a hash map, so code must not rely on key
     * order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    /** getKeys */
    public Set<String> method_10541() {
        return entries.keySet();
    }

    /** contains */
    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** get */
    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    /** put: returns the previous element */
    public class_2520 method_10566(String key, class_2520 element) {
        // Accepts a null element, which the game rejects with an exception.
        return entries.put(key, element);
    }

    /** putString */
    public void method_10582(String key, String value) {
        entries.put(key, new class_2519(value));
    }

    /** putInt */
    public void method_10569(String key, int value) {
        entries.put(key, new class_2497(value));
    }

    /** putBoolean */
    public void method_10556(String key, boolean value) {
        entries.put(key, new class_2481((byte) (value ? 1 : 0)));
    }

    /** getString(key, fallback) */
    public String method_68564(String key, String fallback) {
        return entries.get(key) instanceof class_2519 s ? s.value() : fallback;
    }

    /** getInt(key, fallback): any number element is read as an int */
    public int method_68083(String key, int fallback) {
        Number n = number(key);
        return n != null ? n.intValue() : fallback;
    }

    /** getLong(key, fallback) */
    public long method_68080(String key, long fallback) {
        Number n = number(key);
        return n != null ? n.longValue() : fallback;
    }

    /** getBoolean(key, fallback): a non-zero number is true */
    public boolean method_68566(String key, boolean fallback) {
        Number n = number(key);
        return n != null ? n.byteValue() != 0 : fallback;
    }

    /** getCompoundOrEmpty */
    public class_2487 method_68568(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getListOrEmpty */
    public class_2499 method_68569(String key) {
        return entries.get(key) instanceof class_2499 l ? l : new class_2499();
    }

    private Number number(String key) {
        class_2520 e = entries.get(key);
        if (e instanceof class_2481 b) return b.value();
        if (e instanceof class_2497 i) return i.value();
        if (e instanceof class_2503 l) return l.value();
        return null;
    }

    /** copy */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
