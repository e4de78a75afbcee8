// Stand-in for Minecraft's LoreComponent, written from this mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
    /** DEFAULT */
    public static final class_9290 field_49340 = new class_9290(List.of());

    /** with: a copy with one more line */
    public class_9290 method_57499(class_2561 line) {
        List<class_2561> lines = new ArrayList<>(comp_2400);
        lines.add(line);
        return new class_9290(List.copyOf(lines));
    }
}
