// Stand-in for Minecraft's ScoreboardDisplaySlot, written from this mod's calls.
package net.minecraft;

public enum class_8646 {
    field_45175, field_45158, field_45157
}
