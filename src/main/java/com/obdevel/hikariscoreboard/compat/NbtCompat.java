/*
 * Wraps compound and list reads so that each lookup returns a plain value with a fallback instead
 * of an optional. Strings fall back to the empty string and longs to zero, while ints and booleans
 * fall back to a value the caller supplies, for example getInt(tag, "slot", -1) when -1 must mean
 * absent.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

@SuppressWarnings("deprecation")
public final class NbtCompat {
    private NbtCompat() {
    }

    public static String getString(class_2487 tag, String key) {
        return tag.method_68564(key, "");
    }

    public static int getInt(class_2487 tag, String key, int fallback) {
        return tag.method_68083(key, fallback);
    }

    public static long getLong(class_2487 tag, String key) {
        return tag.method_68080(key, 0L);
    }

    public static boolean getBoolean(class_2487 tag, String key, boolean fallback) {
        return tag.method_68566(key, fallback);
    }

    public static class_2487 getCompound(class_2487 tag, String key) {
        return tag.method_68568(key);
    }

    public static class_2499 getStringList(class_2487 tag, String key) {
        return tag.method_68569(key);
    }

    public static String getString(class_2499 list, int index) {
        return list.method_68577(index, "");
    }
}
