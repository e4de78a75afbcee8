/*
 * Drives a per-player sidebar by sending scoreboard packets straight to one player's connection.
 * Each call builds a throwaway objective with no owning scoreboard from the given name and title,
 * so the objective name is what ties the create, update, score and remove packets together.
 * createAndShow sends the create packet that later title updates and scores refer to by name, and
 * removeObjective clears the sidebar slot before deleting the objective.
 */
package com.obdevel.hikariscoreboard.compat;

import java.util.Optional;

import net.minecraft.class_266;
import net.minecraft.class_2736;
import net.minecraft.class_274;
import net.minecraft.class_2751;
import net.minecraft.class_2757;
import net.minecraft.class_3222;
import net.minecraft.class_8646;
import net.minecraft.class_9006;

@SuppressWarnings("deprecation")
public final class ScoreboardSender {
    private static final class_8646 SIDEBAR_SLOT = class_8646.field_45157;

    /**
     * Passed unchanged as the mode argument of the objective packet.
     */
    private static final int MODE_CREATE = 0;
    private static final int MODE_REMOVE = 1;
    private static final int MODE_UPDATE = 2;

    private ScoreboardSender() {
    }

    public static void createAndShow(class_3222 player, String objectiveName, String title) {
        class_266 objective = createObjective(objectiveName, title);
        player.field_13987.method_14364(new class_2751(objective, MODE_CREATE));
        player.field_13987.method_14364(new class_2736(SIDEBAR_SLOT, objective));
    }

    public static void updateTitle(class_3222 player, String objectiveName, String title) {
        class_266 objective = createObjective(objectiveName, title);
        // The display packet is sent again after the update so the sidebar slot is pointed at the
        // objective with its new title.
        player.field_13987.method_14364(new class_2751(objective, MODE_UPDATE));
        player.field_13987.method_14364(new class_2736(SIDEBAR_SLOT, objective));
    }

    public static void resendDisplay(class_3222 player, String objectiveName, String title) {
        class_266 objective = createObjective(objectiveName, title);
        player.field_13987.method_14364(new class_2736(SIDEBAR_SLOT, objective));
    }

    public static void removeObjective(class_3222 player, String objectiveName) {
        // The slot is cleared with null before the remove packet, so the sidebar is emptied before
        // its objective is removed.
        player.field_13987.method_14364(new class_2736(SIDEBAR_SLOT, null));
        player.field_13987.method_14364(new class_2751(createObjective(objectiveName, ""), MODE_REMOVE));
    }

    public static void setScore(class_3222 player, String objectiveName, String entry, int value) {
        // Both optionals are left empty, so only the entry, objective name and value are set.
        player.field_13987.method_14364(new class_2757(entry, objectiveName, value, Optional.empty(), Optional.empty()));
    }

    public static void removeScore(class_3222 player, String objectiveName, String entry) {
        player.field_13987.method_14364(new class_9006(entry, objectiveName));
    }

    /**
     * Only name and title vary between calls; the criterion, render type, auto-update flag and
     * number format are the same every time.
     */
    private static class_266 createObjective(String name, String title) {
        // 7引数: (scoreboard, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat)
        return new class_266(
                null,
                name,
                class_274.field_1468,
                TextCompat.literal(title),
                class_274.class_275.field_1472,
                false,
                null);
    }
}
