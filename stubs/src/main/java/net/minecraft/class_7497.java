// Stand-in for Minecraft's ApiServices, reduced to the name-to-id cache this mod reads.
package net.minecraft;

public record class_7497(class_11561 comp_4407) {
}
