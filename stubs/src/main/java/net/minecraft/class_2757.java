// Stand-in for Minecraft's ScoreboardScoreUpdateS2CPacket.
package net.minecraft;

import java.util.Optional;

public record class_2757(String comp_2122, String comp_2123, int comp_2124, Optional<class_2561> comp_2125,
                         Optional<class_9022> comp_2126) implements class_2596 {
}
