// Stand-in for Minecraft's CommandRegistryAccess (passed on, never read by this mod).
package net.minecraft;

public interface class_7157 {
}
