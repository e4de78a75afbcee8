// Stand-in for Minecraft's EntityHitResult (passed on, never read by this mod).
package net.minecraft;

public class class_3966 {
}
