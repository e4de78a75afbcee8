// Stand-in for Minecraft's BlockPos (passed on, never read by this mod).
package net.minecraft;

public class class_2338 {
}
