// Stand-in for Mojang's Brigadier, written from this mod's calls.
package com.mojang.brigadier.exceptions;

/** Marker for the kind of a CommandSyntaxException. */
public interface CommandExceptionType {
}
