/*
 * Reads and writes parts of an item stack: the display name, appended lore lines, and string
 * entries kept in one custom-data component. putString, getString and has all use the same
 * component key, so a value written by putString is found by the other two.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

@SuppressWarnings("deprecation")
public final class ItemStackCompat {
    private ItemStackCompat() {
    }

    public static void setDisplayName(class_1799 stack, class_2561 name) {
        stack.method_57379(class_9334.field_49631, name);
    }

    public static void addLore(class_1799 stack, class_2561 line) {
        // The update starts from class_9290.field_49340 when the stack has no lore yet, so the
        // first line works on a bare stack, and each call appends one line.
        stack.method_57368(class_9334.field_49632, class_9290.field_49340, lore -> lore.method_57499(line));
    }

    public static void putString(class_1799 stack, String key, String value) {
        class_9279.method_57452(class_9334.field_49628, stack, nbt -> nbt.method_10582(key, value));
    }

    public static String getString(class_1799 stack, String key) {
        class_9279 data = stack.method_58694(class_9334.field_49628);
        if (data == null) {
            // A stack without custom data yields an empty string, the same fallback
            // NbtCompat.getString gives for a missing key, so callers cannot tell the two cases
            // apart.
            return "";
        }
        return NbtCompat.getString(data.method_57461(), key);
    }

    public static boolean has(class_1799 stack, String key) {
        class_9279 data = stack.method_58694(class_9334.field_49628);
        // Short-circuits on a missing component, so a stack without custom data reports false
        // instead of dereferencing null.
        return data != null && data.method_57461().method_10545(key);
    }
}
