/*
 * Exercises RateLimiter's static cooldown table, which is keyed by player and action type.
 * tryAction admits a call and then refuses repeats until the action's cooldown has passed, and
 * remainingCooldownMs reports the time left. evictPlayer clears a single player's entries. JUnit
 * builds a new instance for each test method, so p and q are fresh random UUIDs each time and no
 * test sees another's entries.
 */
package com.obdevel.hikariscoreboard.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class RateLimiterTest {
    private final UUID p = UUID.randomUUID(), q = UUID.randomUUID();

    @Test
    void cooldownsArePerPlayerAndActionWithDefaultForUnknownTypes() {
        assertEquals(0, RateLimiter.remainingCooldownMs(p, "gui"));
        assertTrue(RateLimiter.tryAction(p, "gui"));
        assertFalse(RateLimiter.tryAction(p, "gui"));
        // The window is 500 to 1000 ms because time has already passed since the admitting call. A
        // 1000 ms gui cooldown therefore reports somewhat less than its full length.
        long left = RateLimiter.remainingCooldownMs(p, "gui");
        assertTrue(left > 500 && left <= 1000, "gui cooldown is 1000 ms: " + left);
        assertTrue(RateLimiter.tryAction(p, "command"), "other action type is independent");
        assertTrue(RateLimiter.tryAction(q, "gui"), "other player is independent");
        assertTrue(RateLimiter.tryAction(p, "no-such-type"));
        assertFalse(RateLimiter.tryAction(p, "no-such-type"));
        long unknown = RateLimiter.remainingCooldownMs(p, "no-such-type");
        assertTrue(unknown > 0 && unknown <= 500, "unknown types default to 500 ms: " + unknown);
        RateLimiter.evictPlayer(p);
        assertTrue(RateLimiter.tryAction(p, "gui"));
        assertFalse(RateLimiter.tryAction(q, "gui"), "evicting one player keeps the others");
    }

    @Test
    void refusalDoesNotRestartTheCooldown() throws InterruptedException {
        RateLimiter.setActionCooldown("test-refusal", 400L);
        assertTrue(RateLimiter.tryAction(p, "test-refusal"));
        Thread.sleep(250);
        assertFalse(RateLimiter.tryAction(p, "test-refusal"));
        Thread.sleep(200);
        assertTrue(RateLimiter.tryAction(p, "test-refusal"));
        assertFalse(RateLimiter.tryAction(p, "test-refusal"));
    }
}
