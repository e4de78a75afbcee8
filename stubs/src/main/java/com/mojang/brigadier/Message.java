// Stand-in for Mojang's Brigadier, written from this mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
