/*
 * Tracks, per player UUID, the objective name, the current title, whether the objective exists,
 * and when its display was last sent, and drives ScoreboardSender from that state.
 * ensureInitialized must come first: it creates the objective once and afterwards sends only title
 * changes. tickPersistDisplay resends the display at most every five seconds, and only for
 * initialized players. hide removes the objective and forgets the state, while onPlayerLeave only
 * forgets it; after either, the next ensureInitialized creates the objective again.
 */
package com.obdevel.hikariscoreboard.scoreboard;

import com.obdevel.hikariscoreboard.compat.ScoreboardSender;
import com.obdevel.hikariscoreboard.log.HikariLog;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

public final class ScoreboardRenderer {

    private static final Set<UUID> INITIALIZED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, String> OBJECTIVES = new ConcurrentHashMap<>();
    private static final Map<UUID, String> TITLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_DISPLAY_SENT = new ConcurrentHashMap<>();
    /**
     * Minimum gap between display sends for one player. Creation and title updates also reset the
     * timer, so a title change also delays the next resend by five seconds.
     */
    private static final long PERSIST_REFRESH_INTERVAL_MS = 5000L;

    private ScoreboardRenderer() {}

    /**
     * Ensure an objective exists for {@code player}. Does NOT write any score.
     * @return true on first init or title change
     */
    public static boolean ensureInitialized(final class_3222 player, final String title) {
        final UUID uuid = player.method_5667();
        // Cached until clearState, so the name stays stable. The UUID 123e4567-e89b-... gives
        // "hsb_" plus its first 12 characters: "hsb_123e4567-e89".
        final String name = OBJECTIVES.computeIfAbsent(uuid, u -> "hsb_" + u.toString().substring(0, 12));
        final String prevTitle = TITLES.put(uuid, title);

        final boolean firstInit = INITIALIZED.add(uuid);
        // On a first init, prevTitle is null because clearState removes titles together with
        // INITIALIZED, so titleChanged is true as well. The first branch wins, and only
        // createAndShow is sent.
        final boolean titleChanged = prevTitle == null || !prevTitle.equals(title);

        if (firstInit) {
            ScoreboardSender.createAndShow(player, name, title);
            LAST_DISPLAY_SENT.put(uuid, System.currentTimeMillis());
        } else if (titleChanged) {
            ScoreboardSender.updateTitle(player, name, title);
            LAST_DISPLAY_SENT.put(uuid, System.currentTimeMillis());
        }
        return firstInit || titleChanged;
    }

    public static String objectiveName(final class_3222 player) {
        return OBJECTIVES.get(player.method_5667());
    }

    public static void hide(final class_3222 player) {
        final UUID uuid = player.method_5667();
        final String name = OBJECTIVES.get(uuid);
        // No objective was created for this player, so no removal is sent and no state needs
        // clearing.
        if (name == null) {
            return;
        }
        ScoreboardSender.removeObjective(player, name);
        clearState(uuid);
    }

    public static void onPlayerLeave(final UUID uuid) {
        clearState(uuid);
    }

    public static void tickPersistDisplay(final class_3222 player) {
        final UUID uuid = player.method_5667();
        // Players who were never initialized, or were hidden or left since, get no resend.
        if (!INITIALIZED.contains(uuid)) {
            return;
        }

        final String name = OBJECTIVES.get(uuid);
        final String title = TITLES.get(uuid);
        if (name == null || title == null) {
            return;
        }

        final long now = System.currentTimeMillis();
        final Long lastSent = LAST_DISPLAY_SENT.get(uuid);
        // A missing timestamp means the display is resent right away.
        if (lastSent != null && now - lastSent < PERSIST_REFRESH_INTERVAL_MS) {
            return;
        }

        // On failure the error is logged and the timestamp is not updated, so the next call tries
        // again at once.
        try {
            ScoreboardSender.resendDisplay(player, name, title);
            LAST_DISPLAY_SENT.put(uuid, now);
        } catch (Exception e) {
            HikariLog.warn("[ScoreboardRenderer] Persist display refresh failed: " + e.getMessage());
        }
    }

    /**
     * All four maps must be cleared together. If INITIALIZED were left set, the next
     * ensureInitialized would send only a title update instead of creating the objective.
     */
    private static void clearState(final UUID uuid) {
        INITIALIZED.remove(uuid);
        OBJECTIVES.remove(uuid);
        TITLES.remove(uuid);
        LAST_DISPLAY_SENT.remove(uuid);
    }
}
