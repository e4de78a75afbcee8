// Stand-in for Minecraft's Permission, reduced to level permissions.
package net.minecraft;

public interface class_12087 {
    /** Permission.Level */
    record class_12089(class_12094 comp_4988) implements class_12087 {
    }
}
