// Stand-in for Minecraft's Registry, written from this mod's calls.
package net.minecraft;

public interface class_2378<T> extends Iterable<T> {
    /** getId: null for an unregistered value */
    class_2960 method_10221(T value);

    /** get: null, or the default of a defaulted registry, for an unknown id */
    T method_63535(class_2960 id);

    /** containsId */
    boolean method_10250(class_2960 id);
}
