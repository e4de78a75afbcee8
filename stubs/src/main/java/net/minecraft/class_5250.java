// Stand-in for Minecraft's MutableText: a literal with optional formatting, written from this
// mod's calls.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String text;

    class_5250(String text) {
        this.text = text;
    }

    /** formatted: colours are not kept by this stand-in */
    public class_5250 method_27692(class_124 format) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
