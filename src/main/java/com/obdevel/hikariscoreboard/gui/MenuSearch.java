package com.obdevel.hikariscoreboard.gui;

import com.obdevel.hikariscoreboard.storage.StatIds;

/**
 * Name-filter normalization and paging helpers.
 *
 * <p><b>Query normalization</b>: trim, drop control and color-code characters,
 * spaces to underscores, lowercase, then a {@link StatIds#canonical} step so
 * user-typed aliases resolve to canonical ids. Matching is a substring match,
 * so a query covers every id containing it.
 *
 * <p><b>Paging</b> is pure index arithmetic; {@link #totalPages} rejects a
 * non-positive page size.
 */
public final class MenuSearch {

    /** Cap on a single search query. */
    public static final int MAX_QUERY_LENGTH = 50;

    /**
     * Static helpers only.
     */
    private MenuSearch() {}

    /**
     * Normalize a raw query string: trim, spaces to underscores, lowercase,
     * {@link StatIds#canonical} alias resolution. Returns {@code ""} when
     * nothing meaningful remains (a blank query is "show everything").
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(Math.min(s.length(), MAX_QUERY_LENGTH));
        // The cap counts characters kept after filtering, so dropped characters do not use up any
        // of the 50.
        for (int i = 0; i < s.length() && sb.length() < MAX_QUERY_LENGTH; i++) {
            char c = s.charAt(i);
            // Only the section sign itself is removed; the character after it is kept.
            if (c < 0x20 || c == 0x7F || c == '\u00A7') continue; // drop control chars and color codes
            char lower = (c == ' ') ? '_' : Character.toLowerCase(c);
            sb.append(lower);
        }
        String r = sb.toString();
        if (r.isEmpty()) return "";
        // Resolve user-facing aliases to canonical ids.
        String canonical = StatIds.canonical(r);
        // A null from canonical is treated like an empty query, which matches everything.
        return canonical == null ? "" : canonical;
    }

    /** Case-insensitive substring match on the id. Empty query matches all. */
    public static boolean matches(String id, String normalizedQuery) {
        if (normalizedQuery == null || normalizedQuery.isEmpty()) return true;
        if (id == null) return false;
        // Lowercasing one char at a time avoids the default-locale rules that String.toLowerCase()
        // would apply to the id.
        return lower(id).contains(normalizedQuery);
    }

    /** Number of pages for {@code itemCount} items at {@code pageSize} per page
     *  (never fewer than 1). */
    public static int totalPages(int itemCount, int pageSize) {
        if (pageSize <= 0) throw new IllegalArgumentException("pageSize must be positive: " + pageSize);
        int count = Math.max(0, itemCount);
        // Ceiling division with a floor of 1. Examples: 21 items at 10 per page gives 3 pages; 0
        // or negative items give 1.
        return Math.max(1, (count + pageSize - 1) / pageSize);
    }

    /** Clamp {@code page} into {@code [0, totalPages-1]}. */
    public static int clampPage(int page, int itemCount, int pageSize) {
        // A negative page becomes 0, and a page past the end becomes the last page.
        return Math.max(0, Math.min(page, totalPages(itemCount, pageSize) - 1));
    }

    /** Index of the first item on {@code page} (after clamping). */
    public static int pageStart(int page, int itemCount, int pageSize) {
        return clampPage(page, itemCount, pageSize) * pageSize;
    }

    /** Exclusive end index of {@code page} (after clamping), bounded by the list length. */
    public static int pageEnd(int page, int itemCount, int pageSize) {
        // Example: 25 items, page size 10, page 2 gives start 20 and end min(30, 25) = 25. With no
        // items, both start and end are 0.
        return Math.min(pageStart(page, itemCount, pageSize) + pageSize, Math.max(0, itemCount));
    }

    private static String lower(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) sb.append(Character.toLowerCase(s.charAt(i)));
        return sb.toString();
    }
}
