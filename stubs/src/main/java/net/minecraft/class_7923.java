// Stand-in for Minecraft's Registries: a modest vanilla subset holding every id this mod names,
// plus a few common entries. Blocks and items default to air.
package net.minecraft;

public final class class_7923 {
    /** BLOCK */
    public static final class_7922<class_2248> field_41175;
    /** ITEM */
    public static final class_7922<class_1792> field_41178;
    /** ENTITY_TYPE */
    public static final class_7922<class_1299<?>> field_41177;
    /** CUSTOM_STAT */
    public static final class_2378<class_2960> field_41172;
    /** STAT_TYPE */
    public static final class_2378<class_3448<?>> field_41193;

    /** Blocks that have a block item of the same id. */
    private static final String[] BLOCKS_WITH_ITEMS = {
        "stone", "dirt", "cobblestone", "oak_log", "oak_planks", "crafting_table", "torch", "soul_torch",
        "coal_ore", "deepslate_coal_ore", "copper_ore", "deepslate_copper_ore", "iron_ore", "deepslate_iron_ore",
        "gold_ore", "deepslate_gold_ore", "redstone_ore", "deepslate_redstone_ore", "lapis_ore",
        "deepslate_lapis_ore", "diamond_ore", "deepslate_diamond_ore", "emerald_ore", "deepslate_emerald_ore",
        "nether_gold_ore", "nether_quartz_ore", "ancient_debris",
        "white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool", "lime_wool", "pink_wool",
        "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool", "green_wool",
        "red_wool", "black_wool"
    };
    /** Blocks without an item of their own, each with the item that places it. */
    private static final String[][] BLOCKS_PLACED_BY = {
        {"wheat", "wheat_seeds"}, {"carrots", "carrot"}, {"potatoes", "potato"}, {"beetroots", "beetroot_seeds"},
        {"redstone_wire", "redstone"}, {"tripwire", "string"}, {"powder_snow", "powder_snow_bucket"},
        {"wall_torch", null}, {"soul_wall_torch", null}
    };
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "crimson", "warped"};
    private static final String[] PLAIN_ITEMS = {
        "paper", "diamond_pickaxe", "iron_sword", "emerald", "experience_bottle", "clock", "golden_apple",
        "skeleton_skull", "barrier", "arrow", "compass", "lime_dye", "gray_dye", "oak_sign", "spruce_sign",
        "birch_sign", "jungle_sign", "acacia_sign", "dark_oak_sign", "crimson_sign", "warped_sign",
        "zombie_spawn_egg", "skeleton_spawn_egg", "creeper_spawn_egg", "spider_spawn_egg", "cow_spawn_egg",
        "pig_spawn_egg", "villager_spawn_egg"
    };
    private static final String[] ENTITY_TYPES = {
        "player", "villager", "cow", "pig", "sheep", "chicken",
        "blaze", "bogged", "breeze", "cave_spider", "creeper", "drowned", "elder_guardian", "enderman",
        "endermite", "evoker", "ghast", "guardian", "hoglin", "husk", "illusioner", "magma_cube", "phantom",
        "piglin_brute", "pillager", "ravager", "shulker", "silverfish", "skeleton", "slime", "spider", "stray",
        "vex", "vindicator", "warden", "witch", "wither_skeleton", "zoglin", "zombie", "zombie_villager",
        "zombified_piglin"
    };
    private static final String[] CUSTOM_STATS = {
        "traded_with_villager", "deaths", "jump", "play_time", "mob_kills", "player_kills"
    };

    static {
        class_2370<class_2248> blocks = new class_2370<>("air");
        class_2370<class_1792> items = new class_2370<>("air");
        blocks.register("air", new class_2248());
        items.register("air", class_1802.field_8162);
        for (String id : BLOCKS_WITH_ITEMS) {
            class_2248 block = blocks.register(id, new class_2248());
            block.item = items.register(id, new class_1747(block));
        }
        // Wall sign blocks are registered here with no item tied to them, whereas in vanilla each
        // wall sign block yields its wood's sign item, as oak_wall_sign does oak_sign.
        for (String wood : WOODS) {
            blocks.register(wood + "_wall_sign", new class_2248());
        }
        // Pairs whose item is null, the two wall torches, register only a block here, while
        // vanilla ties wall_torch to the torch item and soul_wall_torch to soul_torch.
        for (String[] pair : BLOCKS_PLACED_BY) {
            class_2248 block = blocks.register(pair[0], new class_2248());
            if (pair[1] != null) items.register(pair[1], new class_1747(block));
        }
        for (String id : PLAIN_ITEMS) {
            items.register(id, new class_1792());
        }
        class_2370<class_1299<?>> entityTypes = new class_2370<>("pig");
        for (String id : ENTITY_TYPES) {
            entityTypes.register(id, new class_1299<>());
        }
        class_2370<class_2960> customStats = new class_2370<>(null);
        for (String id : CUSTOM_STATS) {
            customStats.register(id, class_2960.method_60656(id));
        }
        field_41175 = blocks;
        field_41178 = items;
        field_41177 = entityTypes;
        field_41172 = customStats;
        field_41193 = new class_2370<>(null);
        // The stat types register themselves into field_41193 when Stats is first loaded.
        class_3468.bootstrap();
    }

    private class_7923() {
    }
}
