// Stand-in for Minecraft's ActionResult, written from this mod's calls.
package net.minecraft;

public interface class_1269 {
    /** PASS */
    class_9859 field_5811 = new class_9859();

    /** ActionResult.Pass */
    final class class_9859 implements class_1269 {
        private class_9859() {
        }
    }
}
