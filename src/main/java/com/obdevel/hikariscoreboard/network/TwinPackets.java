/*
 * Holds the six channel ids the mod uses, each built once from the "hikariscoreboard" namespace
 * and a path through IdentifierCompat.of. register passes every one of them to
 * NetworkChannel.registerChannel.
 */
package com.obdevel.hikariscoreboard.network;

import com.obdevel.hikariscoreboard.compat.IdentifierCompat;
import com.obdevel.hikariscoreboard.compat.NetworkChannel;

import net.minecraft.class_2960;

public final class TwinPackets {
    public static final class_2960 RANKING_DATA = IdentifierCompat.of("hikariscoreboard", "ranking_data");
    /** v1 ranking_data と併存する v2。 */
    public static final class_2960 RANKING_V2 = IdentifierCompat.of("hikariscoreboard", "ranking_v2");
    public static final class_2960 PLAYER_LIST_REQUEST = IdentifierCompat.of("hikariscoreboard", "player_list_request");
    public static final class_2960 PLAYER_LIST_RESPONSE = IdentifierCompat.of("hikariscoreboard", "player_list_response");
    public static final class_2960 BLOCK_TOGGLE = IdentifierCompat.of("hikariscoreboard", "block_toggle");
    public static final class_2960 SCOREBOARD_VISIBILITY = IdentifierCompat.of("hikariscoreboard", "scoreboard_visibility");

    /**
     * Private constructor: the class only carries constants and the static register method.
     */
    private TwinPackets() {
    }

    /**
     * Registers in declaration order, with one registerChannel call per id; an id added above is
     * only registered if it is also listed here.
     */
    public static void register() {
        NetworkChannel.registerChannel(RANKING_DATA);
        NetworkChannel.registerChannel(RANKING_V2);
        NetworkChannel.registerChannel(PLAYER_LIST_REQUEST);
        NetworkChannel.registerChannel(PLAYER_LIST_RESPONSE);
        NetworkChannel.registerChannel(BLOCK_TOGGLE);
        NetworkChannel.registerChannel(SCOREBOARD_VISIBILITY);
    }
}
