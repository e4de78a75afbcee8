// Stand-in for Minecraft's NbtSizeTracker, written from this mod's calls (it only asks for an
// unlimited one).
package net.minecraft;

public final class class_2505 {
    private class_2505() {
    }

    /** ofUnlimitedBytes */
    public static class_2505 method_53898() {
        return new class_2505();
    }
}
