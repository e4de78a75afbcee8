/*
 * FakePlayerDetector.offlineUuid is the name-based UUID of "OfflinePlayer:" plus the name in
 * UTF-8, as the test builds it. isFakePlayer reports whether a UUID equals the offline UUID of the
 * given name or of that name lowercased.
 */
package com.obdevel.hikariscoreboard.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FakePlayerDetectorTest {
    @Test
    void offlineUuidsMatchExactOrLowercasedName() {
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        assertEquals(steve, FakePlayerDetector.offlineUuid("Steve"));
        assertTrue(FakePlayerDetector.isFakePlayer(steve, "Steve"));
        assertTrue(FakePlayerDetector.isFakePlayer(FakePlayerDetector.offlineUuid("steve"), "Steve"));
        // Lowercasing "STEVE" gives "steve", which is neither "Steve" nor a match for Steve's
        // UUID. Only the exact and lowercase forms are tried, not other casings.
        assertFalse(FakePlayerDetector.isFakePlayer(steve, "STEVE"), "only the lowercase variant is tried");
        assertFalse(FakePlayerDetector.isFakePlayer(steve, "Alex"));
        // A blank name is never treated as fake, even when the UUID is its own offline UUID.
        assertFalse(FakePlayerDetector.isFakePlayer(FakePlayerDetector.offlineUuid(" "), " "));
        assertFalse(FakePlayerDetector.isFakePlayer(steve, null));
    }
}
