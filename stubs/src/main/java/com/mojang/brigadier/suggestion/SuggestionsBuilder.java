// Stand-in for Mojang's Brigadier, written from this mod's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects suggestions that replace input[start..]. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        // Text equal to the remaining input is still added here; Brigadier's builder skips it.
        result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }

    public Suggestions build() {
        return Suggestions.create(input, result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
