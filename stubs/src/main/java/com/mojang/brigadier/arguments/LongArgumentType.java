// Stand-in for Mojang's Brigadier, written from this mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
    private static final SimpleCommandExceptionType TOO_LOW =
        new SimpleCommandExceptionType(new LiteralMessage("Long too low"));
    private static final SimpleCommandExceptionType TOO_HIGH =
        new SimpleCommandExceptionType(new LiteralMessage("Long too high"));

    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    public long getMinimum() {
        return minimum;
    }

    public long getMaximum() {
        return maximum;
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        // Brigadier moves the reader back to start before throwing a too-low or too-high error;
        // this stub reports position start but leaves the reader after the number.
        if (result < minimum) {
            throw new CommandSyntaxException(TOO_LOW,
                new LiteralMessage("Long must not be less than " + minimum + ", found " + result),
                reader.getString(), start);
        }
        if (result > maximum) {
            throw new CommandSyntaxException(TOO_HIGH,
                new LiteralMessage("Long must not be more than " + maximum + ", found " + result),
                reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        return "longArg(" + minimum + ", " + maximum + ")";
    }
}
