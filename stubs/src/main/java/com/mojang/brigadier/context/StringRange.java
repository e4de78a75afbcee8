// Stand-in for Mojang's Brigadier, written from this mod's calls.
package com.mojang.brigadier.context;

/** A [start, end) span of the input. */
public class StringRange {
    /**
     * Brigadier's StringRange also has at, encompassing, getLength and get for reading the span's
     * text; this stub has none of them.
     */
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public boolean isEmpty() { return start == end; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringRange r && r.start == start && r.end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }

    @Override
    public String toString() {
        return "StringRange{start=" + start + ", end=" + end + "}";
    }
}
