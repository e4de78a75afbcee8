// Stand-in for Minecraft's ScoreboardScoreResetS2CPacket.
package net.minecraft;

public record class_9006(String comp_2120, String comp_2121) implements class_2596 {
}
