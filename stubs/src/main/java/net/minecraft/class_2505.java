// Stand-in for Minecraft's NbtSizeTracker, written from this mod's calls.
package net.minecraft;

public final class class_2505 {
    private final long maxBytes;

    private class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** ofUnlimitedBytes */
    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }

    /** of(maxBytes) */
    public static class_2505 method_53899(long maxBytes) {
        return new class_2505(maxBytes);
    }

    long maxBytes() {
        return maxBytes;
    }
}
