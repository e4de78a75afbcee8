// Stand-in for Minecraft's InvalidIdentifierException, written from this mod's calls.
package net.minecraft;

public class class_151 extends RuntimeException {
    public class_151(String message) {
        super(message);
    }
}
