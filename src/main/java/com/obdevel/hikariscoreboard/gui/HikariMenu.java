package com.obdevel.hikariscoreboard.gui;

import net.minecraft.class_3222;

public final class HikariMenu {
    private HikariMenu() {
    }

    public static void open(class_3222 player) {
    }

    public static void tickPendingScreens() {
    }
}
