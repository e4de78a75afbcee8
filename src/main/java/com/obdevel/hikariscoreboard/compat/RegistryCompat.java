/*
 * Exposes the block, item and entity-type registries as iterables and offers lookups from id to
 * entry and back. A by-id lookup accepts a result only when asking the registry for that result's
 * id gives back the requested id; otherwise it returns null.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

@SuppressWarnings("deprecation")
public final class RegistryCompat {
    private static final class_2378<class_2248> BLOCKS = class_7923.field_41175;
    private static final class_2378<class_1792> ITEMS = class_7923.field_41178;
    private static final class_2378<class_1299<?>> ENTITY_TYPES = class_7923.field_41177;

    private RegistryCompat() {
    }

    /**
     * The registry object itself is returned, so iteration sees its current contents.
     */
    public static Iterable<class_2248> allBlocks() {
        return BLOCKS;
    }

    public static Iterable<class_1792> allItems() {
        return ITEMS;
    }

    public static Iterable<class_1299<?>> allEntityTypes() {
        return ENTITY_TYPES;
    }

    public static class_2248 blockById(class_2960 id) {
        class_2248 block = BLOCKS.method_63535(id);
        // If the lookup yields an entry whose own id differs from the requested one, the equality
        // check fails and null is returned instead of that entry.
        return block != null && id.equals(BLOCKS.method_10221(block)) ? block : null;
    }

    public static class_1792 itemById(class_2960 id) {
        class_1792 item = ITEMS.method_63535(id);
        return item != null && id.equals(ITEMS.method_10221(item)) ? item : null;
    }

    public static class_1299<?> entityTypeById(class_2960 id) {
        class_1299<?> type = ENTITY_TYPES.method_63535(id);
        return type != null && id.equals(ENTITY_TYPES.method_10221(type)) ? type : null;
    }

    /**
     * Unlike the by-id lookups, these return whatever the registry reports, with no null handling
     * here.
     */
    public static class_2960 idOf(class_2248 block) {
        return BLOCKS.method_10221(block);
    }

    public static class_2960 idOf(class_1792 item) {
        return ITEMS.method_10221(item);
    }

    public static class_2960 idOf(class_1299<?> type) {
        return ENTITY_TYPES.method_10221(type);
    }
}
