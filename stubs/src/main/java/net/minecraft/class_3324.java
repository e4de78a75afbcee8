// Stand-in for Minecraft's PlayerManager: the online players and their operator levels.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> opLevels = new ConcurrentHashMap<>();

    /** getPlayer(name): names match regardless of case */
    public class_3222 method_14566(String name) {
        for (class_3222 p : players) {
            if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** getPlayer(uuid) */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(uuid)) return p;
        }
        return null;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return players;
    }

    public void addPlayer(class_3222 player) {
        players.add(player);
    }

    public void removePlayer(class_3222 player) {
        players.remove(player);
    }

    public void setOpLevel(UUID uuid, int level) {
        opLevels.put(uuid, level);
    }

    public int permissionLevelOf(UUID uuid) {
        return opLevels.getOrDefault(uuid, 0);
    }
}
