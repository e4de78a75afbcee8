package com.obdevel.hikariscoreboard.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MenuSearchTest {
    @Test
    void normalizeCleansCapsAndCanonicalizes() {
        assertEquals("", MenuSearch.normalize(null));
        assertEquals("", MenuSearch.normalize("  \t "));
        assertEquals("", MenuSearch.normalize("\u0001\u007F§"));
        assertEquals("diamond_ore", MenuSearch.normalize("  Diamond Ore "));
        assertEquals("azombie", MenuSearch.normalize("§aZombie"));
        assertEquals("stone", MenuSearch.normalize("MINECRAFT:Stone"));
        assertEquals("mymod:thing", MenuSearch.normalize("MyMod:Thing"));
        assertEquals("a".repeat(MenuSearch.MAX_QUERY_LENGTH),
                MenuSearch.normalize("§".repeat(10) + "a".repeat(MenuSearch.MAX_QUERY_LENGTH + 10)));
    }

    @Test
    void matchesIsCaseInsensitiveSubstringAndEmptyMatchesAll() {
        assertTrue(MenuSearch.matches("Deepslate_Diamond_Ore", "diamond"));
        assertTrue(MenuSearch.matches("anything", ""));
        assertFalse(MenuSearch.matches(null, "x"));
        assertTrue(MenuSearch.matches("zombie", MenuSearch.normalize("minecraft:Zomb")));
    }

    @Test
    void pagingClampsAndBoundsEdges() {
        assertEquals(1, MenuSearch.totalPages(0, 10));
        assertEquals(1, MenuSearch.totalPages(-5, 10));
        assertEquals(2, MenuSearch.totalPages(20, 10));
        assertEquals(3, MenuSearch.totalPages(21, 10));
        assertThrows(IllegalArgumentException.class, () -> MenuSearch.totalPages(5, 0));
        assertEquals(0, MenuSearch.clampPage(-3, 25, 10));
        assertEquals(2, MenuSearch.clampPage(99, 25, 10));
        assertEquals(20, MenuSearch.pageStart(99, 25, 10));
        assertEquals(25, MenuSearch.pageEnd(2, 25, 10));
        assertEquals(10, MenuSearch.pageEnd(0, 25, 10));
        assertEquals(0, MenuSearch.pageStart(3, 0, 10));
        assertEquals(0, MenuSearch.pageEnd(3, 0, 10));
        assertEquals(0, MenuSearch.pageEnd(0, -4, 10));
    }
}
