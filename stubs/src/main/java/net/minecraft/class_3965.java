// Stand-in for Minecraft's BlockHitResult (passed on, never read by this mod).
package net.minecraft;

public class class_3965 {
}
