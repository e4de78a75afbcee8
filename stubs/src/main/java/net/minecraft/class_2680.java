// Stand-in for Minecraft's BlockState (passed on, never read by this mod).
package net.minecraft;

public class class_2680 {
}
