// Stand-in for Minecraft's ActionResult, written from this mod's calls.
package net.minecraft;

public interface class_1269 {
    /** PASS */
    class_9859 field_5811 = new class_9859();
    /** SUCCESS */
    class_1269 field_5812 = new class_1269() { };
    /** FAIL */
    class_1269 field_5814 = new class_1269() { };

    /** ActionResult.Pass */
    final class class_9859 implements class_1269 {
        private class_9859() {
        }
    }
}
