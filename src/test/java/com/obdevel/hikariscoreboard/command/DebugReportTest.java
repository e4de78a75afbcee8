/*
 * Pins DebugReport's text helpers: width and strip ignore § colour codes, width counts wide
 * characters as two columns, pad adds spaces up to a display width but never shortens, and
 * agoLabel switches from seconds to minutes to hours at exact boundaries.
 */
package com.obdevel.hikariscoreboard.command;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DebugReportTest {
    @Test
    void widthIgnoresColorCodesAndCountsWideCharsTwice() {
        assertEquals(3, DebugReport.width("abc"));
        assertEquals(3, DebugReport.width("§aabc§r"));
        assertEquals(6, DebugReport.width("バニラ"));
        assertEquals(4, DebugReport.width("Ａ한"));
        // A lone § at the end is dropped too, leaving only a and b.
        assertEquals(2, DebugReport.width("ab§"));
        assertEquals("x", DebugReport.strip("§6x§"));
        assertEquals("Tweaks:v2 ok", DebugReport.strip("§7Tweaks:v2§f ok"));
    }

    @Test
    void padFillsToDisplayWidthAndLeavesWideValuesAlone() {
        assertEquals("バニラ    ", DebugReport.pad("バニラ", 10));
        assertEquals("§fab  ", DebugReport.pad("§fab", 4));
        assertEquals("abcdef", DebugReport.pad("abcdef", 4));
    }

    @Test
    void agoLabelPicksUnitAtBoundaries() {
        // A negative age reads as zero, and under ten seconds one decimal is kept, so 2345 ms
        // gives 2.3.
        assertEquals("0.0秒前", DebugReport.agoLabel(-5));
        assertEquals("2.3秒前", DebugReport.agoLabel(2345));
        assertEquals("10秒前", DebugReport.agoLabel(10_000));
        assertEquals("59秒前", DebugReport.agoLabel(59_999));
        assertEquals("1分前", DebugReport.agoLabel(60_000));
        assertEquals("59分前", DebugReport.agoLabel(3_599_999));
        assertEquals("2時間前", DebugReport.agoLabel(7_200_000));
    }
}
