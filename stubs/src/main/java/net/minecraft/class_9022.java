// Stand-in for Minecraft's NumberFormat (the mod only passes null).
package net.minecraft;

public interface class_9022 {
}
