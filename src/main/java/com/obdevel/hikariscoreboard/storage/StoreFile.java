/*
 * Gson target for legacy stats.json; fields match JSON keys by name, and absent keys keep these
 * defaults.
 */
package com.obdevel.hikariscoreboard.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StoreFile {
    /** legacy stats.json のルートオブジェクト。 */
    public Map<String, PlayerStats> players = new HashMap<>();
    public Set<String> blockedPlayers = new HashSet<>();
    public int topLimit = 100;
}
