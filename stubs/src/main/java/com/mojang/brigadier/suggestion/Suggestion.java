// Stand-in for Mojang's Brigadier, written from this mod's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/** Replace the input's range with the text. */
public class Suggestion {
    private final StringRange range;
    private final String text;

    /**
     * No tooltip is kept or compared, unlike Brigadier's Suggestion, which has one.
     */
    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text);
    }

    @Override
    public String toString() {
        return "Suggestion{" + text + " @" + range.getStart() + ".." + range.getEnd() + "}";
    }
}
