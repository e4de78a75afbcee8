// Stand-in for Minecraft's Stats, written from this mod's calls.
package net.minecraft;

public final class class_3468 {
    /** MINED */
    public static final class_3448<class_2248> field_15427 = type("mined", class_7923.field_41175);
    /** CRAFTED */
    public static final class_3448<class_1792> field_15370 = type("crafted", class_7923.field_41178);
    /** USED */
    public static final class_3448<class_1792> field_15372 = type("used", class_7923.field_41178);
    /** KILLED */
    public static final class_3448<class_1299<?>> field_15403 = type("killed", class_7923.field_41177);
    /** CUSTOM */
    public static final class_3448<class_2960> field_15419 = type("custom", class_7923.field_41172);
    /** DEATHS: the registered identifier itself, as stats are keyed by their registry entries */
    public static final class_2960 field_15421 = class_7923.field_41172.method_63535(class_2960.method_60656("deaths"));
    /** TRADED_WITH_VILLAGER */
    public static final class_2960 field_15378 = class_7923.field_41172.method_63535(class_2960.method_60656("traded_with_villager"));

    private class_3468() {
    }

    private static <T> class_3448<T> type(String id, class_2378<T> registry) {
        return ((class_2370<class_3448<?>>) class_7923.field_41193).register(id, new class_3448<>(registry));
    }

    /** Loads this class, so its stat types are registered. */
    static void bootstrap() {
    }
}
