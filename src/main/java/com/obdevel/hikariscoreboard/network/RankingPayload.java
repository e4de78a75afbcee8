/*
 * Mutable fields filled by RankingPacketSender's builders and read when writing; entries feeds the
 * vanilla sidebar and fullEntries the tweaks packet.
 */
package com.obdevel.hikariscoreboard.network;

import com.obdevel.hikariscoreboard.storage.RankingEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable data carrier for a ranking update.
 */
public class RankingPayload {
    public String title = "";
    public List<RankingEntry> entries = new ArrayList<>();
    public List<RankingEntry> fullEntries = new ArrayList<>();
    public long serverTotal = 0;
    /**
     * -1 means the viewer has no rank.
     */
    public int selfRank = -1;
    public long selfValue = 0;
    public String selfName = "";
}
