// Stand-in for Minecraft's WorldSavePath, written from this mod's calls.
package net.minecraft;

public final class class_5218 {
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");
    /** STATS */
    public static final class_5218 field_24181 = new class_5218("stats");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath */
    public String method_27423() {
        return relativePath;
    }
}
