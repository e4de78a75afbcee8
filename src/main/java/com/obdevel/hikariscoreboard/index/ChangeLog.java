package com.obdevel.hikariscoreboard.index;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Fixed-capacity ring buffer recording which players' values changed in each
 * ranking version of a {@link StatIndex}.
 *
 * <p>Each slot remembers the version it describes together with the set of players
 * whose value changed at that version, so callers can send only the changed rows.
 */
final class ChangeLog {

    /**
     * Once more than this many versions go by without a full delivery, callers must send
     * everything again.
     */
    static final int DEFAULT_CAPACITY = 256;

    private final int capacity;
    private final long[] versions;
    /**
     * Slot i holds the players changed at versions[i]; a slot is cleared and reused when a newer
     * version maps to it.
     */
    private final Set<UUID>[] slots;
    /** Highest version with a structural change: its delta can not be
     *  represented and forces the caller to perform a full delivery. */
    private long barrier = 0L;

    ChangeLog() {
        this(DEFAULT_CAPACITY);
    }

    ChangeLog(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
        this.versions = new long[capacity];
        @SuppressWarnings("unchecked")
        Set<UUID>[] s = new Set[capacity];
        // Sets are created once and reused, so record() allocates nothing per version.
        for (int i = 0; i < capacity; i++) s[i] = new HashSet<>(4);
        this.slots = s;
    }

    int capacity() {
        return capacity;
    }

    /** Record that the player's value changed in the given version. */
    void record(long version, UUID uuid) {
        int slot = slotOf(version);
        // The slot still holds an older version (a multiple of capacity back), so that version's
        // players are dropped first.
        if (versions[slot] != version) {
            versions[slot] = version;
            slots[slot].clear();
        }
        slots[slot].add(uuid);
    }

    /** Mark a structural change for the given version. */
    void barrier(long version) {
        // Only moves forward, so a late call with an older version cannot hide a newer structural
        // change.
        if (version > barrier) barrier = version;
    }

    /**
     * Players whose values changed since version {@code last}, or {@code null}
     * when the change set can not be represented: no previous snapshot
     * ({@code last <= 0}), the ring has lapped ({@code current - last >
     * capacity}), a structural change sits in the window, or
     * {@code last > current}.
     */
    Set<UUID> changedSince(long last, long current) {
        if (last <= 0L || last > current) return null;
        if (last == current) return Set.of();
        // last == barrier is allowed: a snapshot taken at that version already includes the
        // structural change.
        if (last < barrier) return null;
        // Example: capacity 256, last 10, current 300. That is 290 versions, so older slots were
        // overwritten and null is returned.
        if (current - last > capacity) return null;
        Set<UUID> union = new HashSet<>();
        for (long v = last + 1; v <= current; v++) {
            int slot = slotOf(v);
            // A version that recorded nothing, or whose slot has since been reused, cannot be
            // vouched for.
            if (versions[slot] != v) return null;
            union.addAll(slots[slot]);
        }
        return union;
    }

    private int slotOf(long version) {
        // floorMod keeps the slot within [0, capacity) even for a negative version.
        return Math.floorMod(version, capacity);
    }
}
