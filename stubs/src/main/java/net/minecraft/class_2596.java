// Stand-in for Minecraft's Packet, written from this mod's calls.
package net.minecraft;

public interface class_2596 {
}
