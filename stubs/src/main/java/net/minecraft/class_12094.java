// Stand-in for Minecraft's PermissionLevel (0 to 4), written from this mod's calls.
package net.minecraft;

public final class class_12094 {
    private final int level;

    private class_12094(int level) {
        this.level = level;
    }

    /** fromLevel */
    public static class_12094 method_75027(int level) {
        return new class_12094(Math.max(0, Math.min(4, level)));
    }

    /** isAtLeast */
    public boolean method_75028(class_12094 other) {
        return level >= other.level;
    }
}
