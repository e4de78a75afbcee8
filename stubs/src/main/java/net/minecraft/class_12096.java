// Stand-in for Minecraft's PermissionPredicate, written from this mod's calls.
package net.minecraft;

@FunctionalInterface
public interface class_12096 {
    boolean hasPermission(class_12087 permission);

    /** The predicate of an operator level: grants every level up to its own. */
    static class_12096 ofLevel(int level) {
        class_12094 own = class_12094.method_75027(level);
        return permission -> permission instanceof class_12087.class_12089 l && own.method_75028(l.comp_4988());
    }
}
