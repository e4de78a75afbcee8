/*
 * Builds literal text components from plain strings, optionally applying one formatting to the
 * whole component; ScoreboardSender uses the plain form for objective titles.
 */
package com.obdevel.hikariscoreboard.compat;

import net.minecraft.class_124;
import net.minecraft.class_2561;

@SuppressWarnings("deprecation")
public final class TextCompat {
    private TextCompat() {
    }

    public static class_2561 literal(String text) {
        return class_2561.method_43470(text);
    }

    public static class_2561 literal(String text, class_124 formatting) {
        return class_2561.method_43470(text).method_27692(formatting);
    }
}
