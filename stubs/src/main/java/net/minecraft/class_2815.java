// Stand-in for Minecraft's CloseScreenS2CPacket.
package net.minecraft;

public record class_2815(int syncId) implements class_2596 {
}
