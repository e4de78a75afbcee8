// Stand-in for Minecraft's MutableText: a literal with optional formatting and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_124> formatting = new ArrayList<>();
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    /** formatted */
    public class_5250 method_27692(class_124 format) {
        formatting.add(format);
        return this;
    }

    /** formatted (several) */
    public class_5250 method_27695(class_124... formats) {
        for (class_124 f : formats) formatting.add(f);
        return this;
    }

    /** append */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append (literal) */
    public class_5250 method_27693(String sibling) {
        return method_10852(class_2561.method_43470(sibling));
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
