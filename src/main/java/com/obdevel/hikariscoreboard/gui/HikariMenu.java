package com.obdevel.hikariscoreboard.gui;

import com.obdevel.hikariscoreboard.command.HikariscoreboardCommand;
import com.obdevel.hikariscoreboard.compat.AnvilPromptScreenHandler;
import com.obdevel.hikariscoreboard.compat.IdentifierCompat;
import com.obdevel.hikariscoreboard.compat.ItemStackCompat;
import com.obdevel.hikariscoreboard.compat.MenuScreenHandler;
import com.obdevel.hikariscoreboard.compat.RegistryCompat;
import com.obdevel.hikariscoreboard.compat.ServerCompat;
import com.obdevel.hikariscoreboard.compat.TextCompat;
import com.obdevel.hikariscoreboard.net.RateLimiter;
import com.obdevel.hikariscoreboard.network.RankingPacketSender;
import com.obdevel.hikariscoreboard.network.ScoreboardBroadcaster;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.PlayerSettings;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import com.obdevel.hikariscoreboard.storage.StatIds;
import com.obdevel.hikariscoreboard.storage.VanillaStatsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_747;
import net.minecraft.server.MinecraftServer;

/**
 * The chest menu opened by a bare /hikari. It offers the same self-service choices as the command
 * tree, by clicking: the plain stats, a picker per sub-id stat with an anvil search prompt, and
 * show/hide. Every menu item carries its action in a string tag, and no click ever moves an item.
 * Everything here runs on the server thread.
 */
public final class HikariMenu {

    /** Custom-data key holding a menu item's action, as "verb" or "verb:argument". */
    private static final String ACTION_KEY = "hikari_action";

    private static final class_2561 TITLE = TextCompat.literal("HikariScoreBoard");

    /** Main menu (9x3): the ten plain stats in two centred rows of five, then the pickers and show/hide. */
    private static final int[] STAT_SLOTS = {2, 3, 4, 5, 6, 11, 12, 13, 14, 15};
    private static final List<StatType> PICKERS =
        List.of(StatType.MOB_KILL, StatType.ITEM_MINED, StatType.BLOCK_PLACED);
    private static final int[] PICKER_SLOTS = {19, 21, 23};
    private static final int TOGGLE_SLOT = 25;

    /** Picker (9x6): ids fill the five upper rows, and the bottom row holds the controls. */
    private static final int PAGE_SIZE = 45;
    private static final int PREV_SLOT = 45;
    private static final int BACK_SLOT = 48;
    private static final int SEARCH_SLOT = 50;
    private static final int NEXT_SLOT = 53;

    /**
     * Pickers to reopen after their search prompt closed, one per player. A screen cannot be opened
     * from inside another one's close, so the reopen waits for tickPendingScreens. Only the server
     * thread touches this map.
     */
    private static final Map<UUID, PendingPicker> PENDING = new HashMap<>();

    private HikariMenu() {}

    public static void open(class_3222 player) {
        player.method_17355(new class_747((syncId, inv, p) -> new MainMenu(syncId, inv, player), TITLE));
    }

    /**
     * Called every server tick. A pending picker is dropped when its player has left (or respawned
     * as a new entity) or has another screen open by now.
     */
    public static void tickPendingScreens() {
        if (PENDING.isEmpty()) return;
        // Walk a copy: opening a picker could close a prompt, which would queue into the map.
        List<PendingPicker> due = new ArrayList<>(PENDING.values());
        PENDING.clear();
        for (PendingPicker pending : due) {
            class_3222 player = pending.player();
            if (isOnline(player) && hasNoScreenOpen(player)) {
                openPicker(player, pending.kind(), pending.query());
            }
        }
    }

    private static boolean isOnline(class_3222 player) {
        MinecraftServer server = ServerCompat.server(player);
        return server != null && server.method_3760().method_14602(player.method_5667()) == player;
    }

    /**
     * With no screen open, currentScreenHandler is the player's own inventory handler, whose sync id
     * is 0; every opened screen gets an id from 1 to 100.
     */
    private static boolean hasNoScreenOpen(class_3222 player) {
        return player.field_7512 == null || player.field_7512.field_7763 == 0;
    }

    private static void openPicker(class_3222 player, StatType kind, String query) {
        player.method_17355(new class_747(
            (syncId, inv, p) -> new Picker(syncId, inv, player, kind, query), TextCompat.literal(kind.label)));
    }

    private static void openSearch(class_3222 player, StatType kind, String query) {
        player.method_17355(new class_747(
            (syncId, inv, p) -> new SearchPrompt(syncId, inv, player, kind, query),
            TextCompat.literal("Search " + kind.label)));
    }

    // ---------- choices (the command's setSelf and toggleSelf, by click) ----------

    /**
     * Same order as the command: the rate check, then the id check, then the two writes and the
     * refresh. Only a successful choice closes the menu.
     */
    private static void choose(class_3222 player, StatType type, String subId) {
        UUID uuid = player.method_5667();
        if (!allowClick(player)) return;
        if (subId != null && !VanillaStatsReader.isKnownSubId(type, subId)) {
            player.method_7353(green("Unknown id: " + subId), false);
            return;
        }
        ScoreboardManager.set(uuid, type, subId);
        ScoreboardManager.setVisible(uuid, true);
        ScoreboardBroadcaster.refreshPlayer(uuid);
        String label = subId != null ? type.label + " (" + subId + ")" : type.label;
        player.method_7353(green("Scoreboard changed to " + label), false);
        player.method_7346();
    }

    private static boolean setVisible(class_3222 player, boolean visible) {
        if (!allowClick(player)) return false;
        ScoreboardManager.setVisible(player.method_5667(), visible);
        if (visible) {
            ScoreboardBroadcaster.refreshPlayer(player.method_5667());
        } else {
            RankingPacketSender.hide(player);
        }
        player.method_7353(green(visible ? "Scoreboard shown." : "Scoreboard hidden."), false);
        return true;
    }

    /** Choices share the "gui" cooldown; a refused click changes nothing. Navigation is not limited. */
    private static boolean allowClick(class_3222 player) {
        if (RateLimiter.tryAction(player.method_5667(), "gui")) return true;
        player.method_7353(green("Please wait a moment before using the menu again."), false);
        return false;
    }

    // ---------- ids and icons ----------

    /** The canonical ids the command suggests for mob, mine and place, in registry order. */
    private static List<String> idsFor(StatType kind) {
        List<String> ids = new ArrayList<>();
        switch (kind) {
            case MOB_KILL -> HikariscoreboardCommand.entityTypeIds().forEachRemaining(ids::add);
            case ITEM_MINED -> HikariscoreboardCommand.blockIds().forEachRemaining(ids::add);
            case BLOCK_PLACED -> HikariscoreboardCommand.blockItemIds().forEachRemaining(ids::add);
            default -> {}
        }
        return ids;
    }

    /** A mob shows its spawn egg and a block its own item; whatever has no item shows as paper. */
    private static String iconOf(StatType kind, String id) {
        return kind == StatType.MOB_KILL ? id + "_spawn_egg" : id;
    }

    private static String iconOf(StatType type) {
        return switch (type) {
            case BLOCKS_MINED -> "diamond_pickaxe";
            case BLOCKS_PLACED -> "cobblestone";
            case ORES_MINED -> "diamond_ore";
            case VILLAGER_TRADES -> "emerald";
            case HOSTILE_KILLS -> "iron_sword";
            case DEATHS -> "skeleton_skull";
            case PLAYER_LEVEL -> "experience_bottle";
            case CRAFTING_COUNT -> "crafting_table";
            case PING -> "clock";
            case HEALTH -> "golden_apple";
            case MOB_KILL -> "zombie_spawn_egg";
            case ITEM_MINED -> "stone";
            case BLOCK_PLACED -> "oak_log";
        };
    }

    /** A stack of the item with this canonical id, named; an unknown id or air gives paper. */
    private static class_1799 named(String itemId, String name, class_124 color) {
        class_1792 item =
            RegistryCompat.itemById(IdentifierCompat.of(StatIds.namespaceOf(itemId), StatIds.pathOf(itemId)));
        class_1799 stack = item == null ? class_1799.field_8037 : new class_1799(item);
        if (stack.method_7960()) {
            stack = new class_1799(RegistryCompat.itemById(IdentifierCompat.of(StatIds.DEFAULT_NAMESPACE, "paper")));
        }
        ItemStackCompat.setDisplayName(stack, TextCompat.literal(name, color));
        return stack;
    }

    private static class_1799 button(String itemId, String name, String action) {
        class_1799 stack = named(itemId, name, class_124.field_1054);
        ItemStackCompat.putString(stack, ACTION_KEY, action);
        return stack;
    }

    private static class_1799 withLore(class_1799 stack, String line, class_124 color) {
        ItemStackCompat.addLore(stack, TextCompat.literal(line, color));
        return stack;
    }

    private static String currentSubId(PlayerSettings settings) {
        return switch (settings.statType) {
            case MOB_KILL -> settings.mobId;
            case ITEM_MINED -> settings.itemId;
            case BLOCK_PLACED -> settings.blockId;
            default -> null;
        };
    }

    private static class_2561 green(String msg) {
        return TextCompat.literal(msg, class_124.field_1060);
    }

    private record PendingPicker(class_3222 player, StatType kind, String query) {}

    // ---------- screens ----------

    /**
     * A 9xN chest: its menu slots, then the player's 27 main slots and 9 hotbar slots, laid out as
     * the game's generic container. Clicks are read, never carried out, so no item moves.
     */
    private abstract static class ChestMenu extends MenuScreenHandler {
        protected final class_3222 player;
        protected final class_1277 menu;

        ChestMenu(class_3917<?> type, int rows, int syncId, class_1661 playerInventory, class_3222 player) {
            super(type, syncId);
            this.player = player;
            this.menu = new class_1277(rows * 9);
            for (int i = 0; i < rows * 9; i++) {
                method_7621(new class_1735(menu, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
            }
            int top = 31 + rows * 18;
            for (int i = 0; i < 27; i++) {
                method_7621(new class_1735(playerInventory, i + 9, 8 + i % 9 * 18, top + i / 9 * 18));
            }
            for (int i = 0; i < 9; i++) {
                method_7621(new class_1735(playerInventory, i, 8 + i * 18, top + 58));
            }
        }

        protected abstract void fill();

        protected abstract void onAction(String verb, String arg);

        @Override
        public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 clicker) {
            // super is never called. Only a plain or shift click on a tagged menu item acts; drags,
            // number keys, double clicks and drops do nothing.
            if (actionType != class_1713.field_7790 && actionType != class_1713.field_7794) return;
            if (slotIndex < 0 || slotIndex >= menu.method_5439()) return;
            class_1799 stack = menu.method_5438(slotIndex);
            if (stack.method_7960() || !ItemStackCompat.has(stack, ACTION_KEY)) return;
            String action = ItemStackCompat.getString(stack, ACTION_KEY);
            // Splits at the first colon only, so "id:mymod:thing" keeps the namespaced id whole.
            int colon = action.indexOf(':');
            if (colon < 0) {
                onAction(action, "");
            } else {
                onAction(action.substring(0, colon), action.substring(colon + 1));
            }
        }

        @Override
        public boolean method_7597(class_1657 clicker) {
            return true;
        }
    }

    private static final class MainMenu extends ChestMenu {
        MainMenu(int syncId, class_1661 playerInventory, class_3222 player) {
            super(class_3917.field_17326, 3, syncId, playerInventory, player);
            fill();
        }

        @Override
        protected void fill() {
            PlayerSettings settings = ScoreboardManager.get(player.method_5667());
            int i = 0;
            for (StatType type : StatType.values()) {
                if (PICKERS.contains(type)) continue;
                class_1799 stack = button(iconOf(type), type.label, "stat:" + type.name());
                if (settings.statType == type) withLore(stack, "Selected", class_124.field_1060);
                menu.method_5447(STAT_SLOTS[i++], stack);
            }
            for (int p = 0; p < PICKERS.size(); p++) {
                StatType kind = PICKERS.get(p);
                class_1799 stack = button(iconOf(kind), kind.label, "picker:" + kind.name());
                if (settings.statType == kind) withLore(stack, "Selected: " + currentSubId(settings), class_124.field_1060);
                menu.method_5447(PICKER_SLOTS[p], stack);
            }
            menu.method_5447(TOGGLE_SLOT, settings.visible
                ? withLore(button("lime_dye", "Scoreboard: shown", "toggle"), "Click to hide", class_124.field_1080)
                : withLore(button("gray_dye", "Scoreboard: hidden", "toggle"), "Click to show", class_124.field_1080));
        }

        @Override
        protected void onAction(String verb, String arg) {
            switch (verb) {
                case "stat" -> {
                    StatType type = statTypeOf(arg);
                    if (type != null && !PICKERS.contains(type)) choose(player, type, null);
                }
                case "picker" -> {
                    StatType kind = statTypeOf(arg);
                    if (kind != null && PICKERS.contains(kind)) openPicker(player, kind, "");
                }
                // The menu stays open with the item redrawn for the new state.
                case "toggle" -> {
                    if (setVisible(player, !ScoreboardManager.get(player.method_5667()).visible)) fill();
                }
                default -> {}
            }
        }

        private static StatType statTypeOf(String name) {
            for (StatType type : StatType.values()) {
                if (type.name().equals(name)) return type;
            }
            return null;
        }
    }

    /**
     * One page of a sub-id stat's ids, filtered by the query. An empty query shows every id, and a
     * query that matches nothing shows an empty page.
     */
    private static final class Picker extends ChestMenu {
        private final StatType kind;
        private final String query;
        private final List<String> ids;
        private int page;

        Picker(int syncId, class_1661 playerInventory, class_3222 player, StatType kind, String query) {
            super(class_3917.field_17327, 6, syncId, playerInventory, player);
            this.kind = kind;
            this.query = query;
            this.ids = idsFor(kind);
            ids.removeIf(id -> !MenuSearch.matches(id, query));
            fill();
        }

        @Override
        protected void fill() {
            for (int slot = 0; slot < menu.method_5439(); slot++) menu.method_5447(slot, class_1799.field_8037);
            int start = MenuSearch.pageStart(page, ids.size(), PAGE_SIZE);
            int end = MenuSearch.pageEnd(page, ids.size(), PAGE_SIZE);
            for (int i = start; i < end; i++) {
                String id = ids.get(i);
                menu.method_5447(i - start, button(iconOf(kind, id), id, "id:" + id));
            }
            int pages = MenuSearch.totalPages(ids.size(), PAGE_SIZE);
            // Page numbers in the lore count from 1 and name the page the arrow leads to.
            if (page > 0) {
                menu.method_5447(PREV_SLOT, withLore(button("arrow", "Previous page", "prev"),
                    "Page " + page + "/" + pages, class_124.field_1080));
            }
            if (page < pages - 1) {
                menu.method_5447(NEXT_SLOT, withLore(button("arrow", "Next page", "next"),
                    "Page " + (page + 2) + "/" + pages, class_124.field_1080));
            }
            menu.method_5447(BACK_SLOT, button("barrier", "Back", "back"));
            menu.method_5447(SEARCH_SLOT, withLore(button("compass", "Search", "search"),
                query.isEmpty() ? "Showing all ids" : "Filter: " + query, class_124.field_1080));
        }

        @Override
        protected void onAction(String verb, String arg) {
            switch (verb) {
                case "id" -> choose(player, kind, arg);
                case "prev", "next" -> {
                    page = MenuSearch.clampPage(page + ("next".equals(verb) ? 1 : -1), ids.size(), PAGE_SIZE);
                    fill();
                }
                case "back" -> open(player);
                case "search" -> openSearch(player, kind, query);
                default -> {}
            }
        }
    }

    /**
     * The anvil prompt behind a picker's search item. Closing it, however that happens, queues the
     * picker to reopen with the last query; tickPendingScreens decides whether it still should.
     */
    private static final class SearchPrompt extends AnvilPromptScreenHandler {
        private final class_3222 player;
        private final StatType kind;
        /** Kept unchanged: the client resets its text field to the input's name whenever the input changes. */
        private final class_1799 input;
        private String query;

        SearchPrompt(int syncId, class_1661 playerInventory, class_3222 player, StatType kind, String query) {
            super(syncId, playerInventory);
            this.player = player;
            this.kind = kind;
            this.query = query;
            // The text field starts from the input's name, so the current filter can be edited.
            this.input = named("paper", query, class_124.field_1068);
            setPromptStacks(input, result());
        }

        private class_1799 result() {
            String name = query.isEmpty() ? "Show all ids" : "Search: " + query;
            return withLore(named("compass", name, class_124.field_1054), "Close this screen to search", class_124.field_1080);
        }

        @Override
        protected void onPromptTextChanged(String text) {
            query = MenuSearch.normalize(text);
            setPromptStacks(input, result());
        }

        @Override
        protected void onPromptClosed(class_1657 closer) {
            PENDING.put(player.method_5667(), new PendingPicker(player, kind, query));
        }

        @Override
        public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 clicker) {
            // Neither the input nor the output may be taken, and no player item may be put in.
        }
    }
}
