// Stand-in for Minecraft's ScreenHandlerType, written from this mod's calls.
package net.minecraft;

public final class class_3917<T extends class_1703> {
    /** GENERIC_9X1 */
    public static final class_3917<class_1703> field_18664 = new class_3917<>("generic_9x1");
    /** GENERIC_9X2 */
    public static final class_3917<class_1703> field_18665 = new class_3917<>("generic_9x2");
    /** GENERIC_9X3 */
    public static final class_3917<class_1703> field_17326 = new class_3917<>("generic_9x3");
    /** GENERIC_9X4 */
    public static final class_3917<class_1703> field_18666 = new class_3917<>("generic_9x4");
    /** GENERIC_9X5 */
    public static final class_3917<class_1703> field_18667 = new class_3917<>("generic_9x5");
    /** GENERIC_9X6 */
    public static final class_3917<class_1703> field_17327 = new class_3917<>("generic_9x6");
    static final class_3917<class_1706> ANVIL = new class_3917<>("anvil");

    private final String name;

    private class_3917(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
