/*
 * Builds identifiers either from a separate namespace and path or from one combined string, using
 * a different static factory of the identifier class for each form.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_2960;

public final class IdentifierCompat {
    private IdentifierCompat() {
    }

    @SuppressWarnings("deprecation")
    public static class_2960 of(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    @SuppressWarnings("deprecation")
    public static class_2960 of(String id) {
        return class_2960.method_60654(id);
    }
}
