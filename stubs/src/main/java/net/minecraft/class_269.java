// Stand-in for Minecraft's Scoreboard (the mod only passes null).
package net.minecraft;

public class class_269 {
}
