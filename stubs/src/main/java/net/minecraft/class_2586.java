// Stand-in for Minecraft's BlockEntity (passed on, never read by this mod).
package net.minecraft;

public class class_2586 {
}
