// Stand-in for Minecraft's ScoreboardObjective, written from this mod's calls.
package net.minecraft;

public class class_266 {
    private final String name;
    private final class_2561 displayName;

    /**
     * Stores only name and display name; other arguments are ignored.
     */
    public class_266(class_269 scoreboard, String name, class_274 criterion, class_2561 displayName,
                     class_274.class_275 renderType, boolean displayAutoUpdate, class_9022 numberFormat) {
        this.name = name;
        this.displayName = displayName;
    }

    /** getName */
    public String method_1113() {
        return name;
    }

    /** getDisplayName */
    public class_2561 method_1114() {
        return displayName;
    }
}
