/*
 * Holds the Discord leaderboard bot settings as one shared instance and persists them to a
 * properties file. load() must run first: it fixes the file path that save() and the token file
 * fallback depend on, then either writes the current defaults out or parses the file into a new
 * instance. Parsed values are clamped or normalized, and that instance replaces the shared one in
 * a single assignment. resolveToken() reads the shared state at call time, so its result follows
 * the latest load().
 */
package com.obdevel.hikariscoreboard.discord;

import com.obdevel.hikariscoreboard.log.HikariLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent configuration for Discord leaderboard bot.
 * Stored in world/data/hikariscoreboard/discord.properties.
 * If no token is set there, {@link #resolveToken()} falls back to the
 * HIKARI_DISCORD_TOKEN environment variable and then to discord_token.txt
 * next to discord.properties.
 */
public final class DiscordConfig {

    private static final String FILE_NAME = "discord.properties";

    /**
     * Replaced as a whole by load() rather than edited in place, so a reader sees either the old
     * settings or a fully parsed new set.
     */
    private static volatile DiscordConfig INSTANCE = new DiscordConfig();
    /**
     * Stays null until load() runs; until then save() does nothing and resolveToken() skips the
     * token file.
     */
    private static volatile Path storagePath;

    public boolean enabled = false;
    /** Bot token. Empty by default; resolved at runtime via {@link #resolveToken()}. */
    public String token = "";
    public String channelId = "";
    public boolean primary = false;
    /** Interval in milliseconds between publishes. Default 1 hour, never below 1 second on load. */
    public long publishIntervalMs = 60L * 60L * 1000L;
    /**
     * Raised to at least 1 when read from the file.
     */
    public int topLimit = 15;

    /** Lowercased mob identifiers to watch. */
    public List<String> watchedMobs = List.of();
    /** Lowercased item identifiers to watch. */
    public List<String> watchedItems = List.of();
    /** Lowercased block identifiers to watch. */
    public List<String> watchedBlocks = List.of();

    private DiscordConfig() {}

    public static DiscordConfig get() {
        return INSTANCE;
    }

    /**
     * Checks sources in a fixed order: the field, then the environment variable, then
     * discord_token.txt beside the properties file. Each value is stripped, so a field of "  abc "
     * yields "abc".
     */
    public String resolveToken() {
        if (token != null && !token.strip().isEmpty()) {
            return token.strip();
        }
        String envToken = System.getenv("HIKARI_DISCORD_TOKEN");
        if (envToken != null && !envToken.isBlank()) {
            return envToken.strip();
        }
        if (storagePath != null) {
            Path tokenFile = storagePath.getParent().resolve("discord_token.txt");
            if (Files.exists(tokenFile)) {
                try {
                    String fileToken = Files.readString(tokenFile).strip();
                    // An existing but blank token file ends the search with an empty result
                    // instead of falling through.
                    if (fileToken.isEmpty()) {
                        return "";
                    }
                    return fileToken;
                } catch (IOException e) {
                    HikariLog.warn("Failed to read discord_token.txt: " + e.getMessage());
                    return "";
                }
            }
        }
        return "";
    }

    public static void load(MinecraftServer server) {
        // The properties file sits under data/hikariscoreboard inside a directory the server
        // supplies.
        storagePath = server.method_27050(class_5218.field_24188)
            .resolve("data").resolve("hikariscoreboard").resolve(FILE_NAME);
        try {
            Files.createDirectories(storagePath.getParent());
            // On first run the file is created from the current instance's defaults, and the
            // shared instance is left unchanged.
            if (!Files.exists(storagePath)) {
                save();
                return;
            }
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(storagePath)) {
                props.load(in);
            }
            // Builds into a fresh object so a half-parsed config is never visible through get().
            DiscordConfig loaded = new DiscordConfig();
            loaded.enabled = Boolean.parseBoolean(props.getProperty("enabled", "false"));
            loaded.token = props.getProperty("token", "");
            loaded.channelId = props.getProperty("channelId", "");
            loaded.primary = Boolean.parseBoolean(props.getProperty("primary", "false"));
            // Unparsable text keeps the one-hour default. The clamp below then raises small
            // values, so "500" becomes 1000.
            try { loaded.publishIntervalMs = Long.parseLong(props.getProperty("publishIntervalMs", "3600000")); }
            catch (NumberFormatException ignored) {}
            loaded.publishIntervalMs = Math.max(1000L, loaded.publishIntervalMs);
            try { loaded.topLimit = Integer.parseInt(props.getProperty("topLimit", "15")); }
            catch (NumberFormatException ignored) {}
            // For example, "0" or "-3" becomes 1, and bad text keeps 15.
            loaded.topLimit = Math.max(1, loaded.topLimit);
            loaded.watchedMobs = parseCsv(props.getProperty("watchedMobs", ""));
            loaded.watchedItems = parseCsv(props.getProperty("watchedItems", ""));
            loaded.watchedBlocks = parseCsv(props.getProperty("watchedBlocks", ""));
            INSTANCE = loaded;
        } catch (IOException e) {
            HikariLog.warn("Failed to load " + FILE_NAME, e);
        }
    }

    /**
     * Synchronized so that concurrent saves do not interleave writes to the same file.
     */
    public static synchronized void save() {
        if (storagePath == null) return;
        try {
            Files.createDirectories(storagePath.getParent());
            Properties props = new Properties();
            // Reads the shared instance once so that every property comes from the same snapshot.
            DiscordConfig c = INSTANCE;
            props.setProperty("enabled", Boolean.toString(c.enabled));
            props.setProperty("token", c.token != null ? c.token : "");
            props.setProperty("channelId", c.channelId);
            props.setProperty("primary", Boolean.toString(c.primary));
            props.setProperty("publishIntervalMs", Long.toString(c.publishIntervalMs));
            props.setProperty("topLimit", Integer.toString(c.topLimit));
            // Lists are stored comma-joined, the form that parseCsv splits back apart.
            props.setProperty("watchedMobs", String.join(",", c.watchedMobs));
            props.setProperty("watchedItems", String.join(",", c.watchedItems));
            props.setProperty("watchedBlocks", String.join(",", c.watchedBlocks));
            try (OutputStream out = Files.newOutputStream(storagePath)) {
                props.store(out, "HikariScoreBoard Discord settings");
            }
        } catch (IOException e) {
            HikariLog.warn("Failed to save " + FILE_NAME, e);
        }
    }

    /**
     * Trims, lowercases with the root locale, drops empty entries and removes duplicates while
     * keeping first-seen order, so " Zombie,zombie,,Skeleton" becomes [zombie, skeleton].
     */
    private static List<String> parseCsv(String value) {
        if (value == null || value.isBlank()) return List.of();
        return Arrays.stream(value.split(","))
            .map(String::trim)
            .map(s -> s.toLowerCase(Locale.ROOT))
            .filter(s -> !s.isEmpty())
            .distinct()
            .collect(Collectors.toList());
    }
}
