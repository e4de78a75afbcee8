/*
 * Tests UsercacheReader, which keeps a static name table loaded from the server's usercache.json.
 * init does the first read. refreshIfChanged reloads when the file's modification time differs
 * from the last one seen. lookup serves names from the table, and when there is no file it falls
 * back to UserCacheCompat. shutdown runs after each test so the next init starts from scratch.
 */
package com.obdevel.hikariscoreboard.profile;

import static org.junit.jupiter.api.Assertions.*;

import com.obdevel.hikariscoreboard.compat.UserCacheCompat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsercacheReaderTest {
    @TempDir Path tmp;
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    @AfterEach
    void tearDown() {
        UsercacheReader.shutdown();
    }

    private static String entry(Object uuid, String name) {
        return "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\"}";
    }

    /**
     * Polls refreshIfChanged every 20 ms until done returns true or ms milliseconds pass. With a
     * supplier that is always false, it simply keeps refreshing for the full duration.
     */
    private static void await(MinecraftServer server, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            UsercacheReader.refreshIfChanged(server);
            Thread.sleep(20);
        }
    }

    @Test
    void fileIsReadTolerantlyThenReloadedOnAnyMtimeChangeAndKeptWhenLost() throws Exception {
        Path run = Files.createDirectories(tmp.resolve("srv"));
        MinecraftServer server = new MinecraftServer(run, l -> {});
        Path file = run.resolve("usercache.json");
        // The array mixes a bare number, an entry with no name, an entry whose uuid and name are
        // padded with spaces, and an entry with a blank name. Only the trimmed "Alice" is expected
        // to load, and the malformed items are skipped without failing the whole read.
        Files.writeString(file, "[1,{\"uuid\":\"" + b + "\"}," + entry(" " + a + " ", " Alice ") + "," + entry(b, " ") + "]");
        UsercacheReader.init(server);
        assertEquals("Alice", UsercacheReader.lookup(a));
        assertNull(UsercacheReader.lookup(b));
        assertNull(UsercacheReader.lookup(null));
        FileTime old = Files.getLastModifiedTime(file);
        Files.writeString(file, "[" + entry(a, "Alicia") + "," + entry(b, "Bob") + "]");
        // Moving the mtime back a minute shows that the reload triggers on any difference in the
        // timestamp, not only on a newer one.
        Files.setLastModifiedTime(file, FileTime.fromMillis(old.toMillis() - 60_000));
        await(server, 5000, () -> "Alicia".equals(UsercacheReader.lookup(a)));
        assertEquals("Alicia", UsercacheReader.lookup(a), "an older mtime is still a change");
        assertEquals("Bob", UsercacheReader.lookup(b));
        Files.delete(file);
        // After the file is deleted, refreshIfChanged is polled for 300 ms. The previously loaded
        // names must stay in place.
        await(server, 300, () -> false);
        assertEquals("Alicia", UsercacheReader.lookup(a), "names survive a lost file");
    }

    @Test
    void missingFileFallsBackToVanillaCache() throws Exception {
        // There is no usercache.json here, so lookup falls through to the vanilla cache. A name
        // added there after init is still found.
        MinecraftServer server = new MinecraftServer(Files.createDirectories(tmp.resolve("srv")), l -> {});
        UsercacheReader.init(server);
        assertNull(UsercacheReader.lookup(a));
        UserCacheCompat.add(server, a, "Vanilla");
        assertEquals("Vanilla", UsercacheReader.lookup(a));
    }
}
