/*
 * Pins down StatIds' identifier rules. canonical strips only a vanilla or empty namespace.
 * namespaceOf and pathOf split at the first colon, defaulting to the vanilla namespace when there
 * is no colon or the namespace part is empty. isVanilla accepts bare ids and ids in the vanilla
 * namespace.
 */
package com.obdevel.hikariscoreboard.storage;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StatIdsTest {
    @Test
    void canonicalDropsOnlyTheVanillaNamespace() {
        assertEquals("jump", StatIds.canonical("minecraft:jump"));
        assertEquals("jump", StatIds.canonical("jump"));
        // An empty namespace counts as vanilla, so ":jump" loses its leading colon just like
        // "minecraft:jump".
        assertEquals("jump", StatIds.canonical(":jump"));
        assertEquals("mymod:x", StatIds.canonical("mymod:x"));
        assertEquals("a:b:c", StatIds.canonical("a:b:c"));
        // Only the first colon splits the id, so the rest of the path, "b:c", is kept intact.
        assertEquals("b:c", StatIds.canonical("minecraft:b:c"));
        assertEquals("", StatIds.canonical(""));
        assertNull(StatIds.canonical(null));
        // In the two-argument form, an empty namespace gives back the bare path, and a null path
        // gives null whatever the namespace.
        assertEquals("x", StatIds.canonical("", "x"));
        assertNull(StatIds.canonical("mymod", null));
    }

    @Test
    void namespaceAndPathSplitAtFirstColon() {
        assertEquals("minecraft", StatIds.namespaceOf("stone"));
        assertEquals("minecraft", StatIds.namespaceOf(":stone"));
        assertEquals("a", StatIds.namespaceOf("a:b:c"));
        assertEquals("b:c", StatIds.pathOf("a:b:c"));
        assertEquals("stone", StatIds.pathOf(":stone"));
        assertTrue(StatIds.isVanilla("stone"));
        assertTrue(StatIds.isVanilla("minecraft:stone"));
        assertFalse(StatIds.isVanilla("mymod:stone"));
        assertFalse(StatIds.isVanilla(null));
    }
}
