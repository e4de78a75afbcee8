// Stand-in for Minecraft's PlayerConfigEntry (a name-to-uuid cache entry).
package net.minecraft;

import java.util.UUID;

public record class_11560(UUID comp_4422, String comp_4423) {
}
