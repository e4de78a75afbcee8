package com.obdevel.hikariscoreboard.storage;

import com.obdevel.hikariscoreboard.compat.IdentifierCompat;
import com.obdevel.hikariscoreboard.compat.RegistryCompat;
import com.obdevel.hikariscoreboard.compat.StatsCompat;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3448;
import net.minecraft.class_3468;
import net.minecraft.class_3469;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * vanilla の StatHandler から scoreboard 用の stat 値を集計するリーダー。
 *
 * <p>オフラインプレイヤーについては stats ディレクトリの {@code <uuid>.json} から StatHandler を開く。
 */
public final class VanillaStatsReader {

    /** ORES_MINED 集計対象ブロック ID (minecraft: 名前空間のみ)。 */
    private static final Set<String> ORE_BLOCK_IDS = Set.of(
        "coal_ore", "deepslate_coal_ore",
        "copper_ore", "deepslate_copper_ore",
        "iron_ore", "deepslate_iron_ore",
        "gold_ore", "deepslate_gold_ore",
        "redstone_ore", "deepslate_redstone_ore",
        "lapis_ore", "deepslate_lapis_ore",
        "diamond_ore", "deepslate_diamond_ore",
        "emerald_ore", "deepslate_emerald_ore",
        "nether_gold_ore", "nether_quartz_ore",
        "ancient_debris"
    );

    /**
     * {@code block.asItem()} が AIR を返す block について、設置 stat が記録される item の path を引く表
     * (minecraft: 名前空間のみ)。
     */
    private static final Map<String, String> BLOCK_ITEM_OVERRIDES = Map.ofEntries(
        Map.entry("wheat", "wheat_seeds"),
        Map.entry("carrots", "carrot"),
        Map.entry("potatoes", "potato"),
        Map.entry("beetroots", "beetroot_seeds"),
        Map.entry("redstone_wire", "redstone"),
        Map.entry("tripwire", "string"),
        Map.entry("wall_torch", "torch"),
        Map.entry("soul_wall_torch", "soul_torch"),
        Map.entry("oak_wall_sign", "oak_sign"),
        Map.entry("spruce_wall_sign", "spruce_sign"),
        Map.entry("birch_wall_sign", "birch_sign"),
        Map.entry("jungle_wall_sign", "jungle_sign"),
        Map.entry("acacia_wall_sign", "acacia_sign"),
        Map.entry("dark_oak_wall_sign", "dark_oak_sign"),
        Map.entry("crimson_wall_sign", "crimson_sign"),
        Map.entry("warped_wall_sign", "warped_sign"),
        Map.entry("powder_snow", "powder_snow_bucket")
    );

    /**
     * vanilla の hostile mob 一覧 (minecraft: 名前空間のみ)。HOSTILE_KILLS の集計と
     * {@link #hostileMobIds()} に使う。
     */
    private static final Set<String> HOSTILE_MOBS = Set.of(
        "blaze", "bogged", "breeze", "cave_spider", "creeper", "drowned",
        "elder_guardian", "enderman", "endermite", "evoker", "ghast",
        "guardian", "hoglin", "husk", "illusioner", "magma_cube",
        "phantom", "piglin_brute", "pillager", "ravager", "shulker",
        "silverfish", "skeleton", "slime", "spider", "stray",
        "vex", "vindicator", "warden", "witch", "wither_skeleton",
        "zoglin", "zombie", "zombie_villager", "zombified_piglin"
    );

    private VanillaStatsReader() {}

    public static Path statsDirOf(MinecraftServer server) {
        return server.method_27050(class_5218.field_24181);
    }

    public static Set<UUID> listStatsFileUuids(Path statsDir) throws IOException {
        Set<UUID> result = new HashSet<>();
        // A null or non-directory path gives an empty set rather than an exception. Only errors
        // from opening or reading the directory reach the caller.
        if (statsDir == null || !Files.isDirectory(statsDir)) return result;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(statsDir, "*.json")) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                // The "*.json" glob guarantees the suffix, so this strips exactly five characters.
                // A file named only ".json" yields an empty string, which UUID.fromString rejects.
                String uuidStr = name.substring(0, name.length() - ".json".length());
                try {
                    result.add(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException ignored) {
                    // UUID 形式でないファイル名は無視する
                }
            }
        }
        return result;
    }

    /**
     * 指定 UUID の stats JSON から StatHandler を開く。ファイルが無ければ null。
     */
    public static class_3469 openOfflineUncached(MinecraftServer server, Path statsDir, UUID uuid) {
        // UUID.toString produces the hyphenated lowercase form, the same form listStatsFileUuids
        // parses back.
        Path statsFile = statsDir.resolve(uuid + ".json");
        // A directory or missing file with this name returns null, so callers must null-check
        // before reading values.
        if (!Files.isRegularFile(statsFile)) return null;
        return StatsCompat.openStatHandler(server, statsFile);
    }

    /**
     * 設定の stat type に応じた値を StatHandler から取得する。
     * プレイヤーのライブ値 (PLAYER_LEVEL / PING / HEALTH) は対象外で 0 を返す。
     */
    public static long valueOf(class_3469 handler, ScoreboardManager.PlayerSettings s) {
        return switch (s.statType) {
            case BLOCKS_MINED -> sumAllBlocks(handler, class_3468.field_15427);
            case BLOCKS_PLACED -> sumAllBlocksPlaced(handler);
            case ORES_MINED -> sumOres(handler);
            case VILLAGER_TRADES -> handler.method_15024(class_3468.field_15419, class_3468.field_15378);
            case HOSTILE_KILLS -> sumHostileKilled(handler);
            case DEATHS -> handler.method_15024(class_3468.field_15419, class_3468.field_15421);
            case CRAFTING_COUNT -> sumAllItems(handler, class_3468.field_15370);
            case MOB_KILL -> killedById(handler, s.mobId);
            case ITEM_MINED -> minedById(handler, s.itemId);
            case BLOCK_PLACED -> usedById(handler, s.blockId);
            // These values come from the live player rather than the stat file, so offline
            // handlers report 0.
            case PLAYER_LEVEL, PING, HEALTH -> 0;
        };
    }

    /** 全ブロックを走査し、指定 type の stat を合計する。 */
    private static long sumAllBlocks(class_3469 handler, class_3448<class_2248> typeBuilder) {
        long total = 0;
        // This walks every registered block, so blocks from other namespaces are included in the
        // sum.
        for (class_2248 block : RegistryCompat.allBlocks()) {
            total += handler.method_15024(typeBuilder, block);
        }
        return total;
    }

    /** 全 Item を走査し、指定 type の stat を合計する。 */
    private static long sumAllItems(class_3469 handler, class_3448<class_1792> typeBuilder) {
        long total = 0;
        for (class_1792 item : RegistryCompat.allItems()) {
            total += handler.method_15024(typeBuilder, item);
        }
        return total;
    }

    /**
     * BLOCKS_PLACED の合計。全 Block を走査し、{@code asItem()} の Item で used stat を引く。
     * {@code asItem()} が AIR を返す Block は BLOCK_ITEM_OVERRIDES の Item で引く。
     * 同じ Item を指す Block が複数あっても二重に数えないよう、counted セットで重複を除く。
     */
    private static long sumAllBlocksPlaced(class_3469 handler) {
        long total = 0;
        // Several blocks can lead to the same item. For example, wall_torch maps to torch through
        // the table, and so does any block whose asItem() is torch. The set makes that item's used
        // stat count once.
        Set<class_1792> counted = new HashSet<>();
        for (class_2248 block : RegistryCompat.allBlocks()) {
            class_1792 item = block.method_8389();
            if (item == class_1802.field_8162) {
                class_2960 id = RegistryCompat.idOf(block);
                // The override table holds only minecraft paths, so AIR-item blocks from other
                // namespaces contribute nothing.
                if (!"minecraft".equals(id.method_12836())) continue;
                String overrideItemPath = BLOCK_ITEM_OVERRIDES.get(id.method_12832());
                if (overrideItemPath == null) continue;
                class_1792 overrideItem = RegistryCompat.itemById(IdentifierCompat.of("minecraft", overrideItemPath));
                // A null or AIR override is skipped before counted.add, so it never marks an item
                // as counted.
                if (overrideItem != null && overrideItem != class_1802.field_8162 && counted.add(overrideItem)) {
                    total += handler.method_15024(class_3468.field_15372, overrideItem);
                }
                continue;
            }
            // This shares the counted set with the override branch above. An item already reached
            // through the table is not added again, and the reverse also holds.
            if (counted.add(item)) {
                total += handler.method_15024(class_3468.field_15372, item);
            }
        }
        return total;
    }

    /** ORES_MINED: ORE_BLOCK_IDS の各ブロックの mined stat を合計する。 */
    private static long sumOres(class_3469 handler) {
        long total = 0;
        // Set.of iterates in no fixed order. The sum does not depend on it. Ids missing from the
        // running registry resolve to null and are skipped.
        for (String id : ORE_BLOCK_IDS) {
            class_2248 block = resolveBlock(IdentifierCompat.of("minecraft", id));
            if (block != null) {
                total += handler.method_15024(class_3468.field_15427, block);
            }
        }
        return total;
    }

    /**
     * HOSTILE_KILLS: sums the killed stat over HOSTILE_MOBS. Ids absent from the registry are
     * skipped, so older registries simply give smaller totals.
     */
    private static long sumHostileKilled(class_3469 handler) {
        long total = 0;
        for (String id : HOSTILE_MOBS) {
            class_1299<?> type = resolveEntityType(IdentifierCompat.of("minecraft", id));
            if (type != null) {
                total += handler.method_15024(class_3468.field_15403, type);
            }
        }
        return total;
    }

    /** MOB_KILL: 指定 ID の mob を倒した回数。ID が解決できなければ 0。 */
    private static long killedById(class_3469 handler, String mobId) {
        // Null, blank, unparsable or unregistered ids all give 0, so a bad setting shows zero
        // instead of failing.
        if (mobId == null || mobId.isBlank()) return 0;
        class_2960 id = parseId(mobId);
        if (id == null) return 0;
        class_1299<?> type = resolveEntityType(id);
        if (type == null) return 0;
        return handler.method_15024(class_3468.field_15403, type);
    }

    /** ITEM_MINED: 指定 ID のブロックを掘った回数。ブロックとして解決できなければ 0。 */
    private static long minedById(class_3469 handler, String blockOrItemId) {
        if (blockOrItemId == null || blockOrItemId.isBlank()) return 0;
        class_2960 id = parseId(blockOrItemId);
        if (id == null) return 0;
        class_2248 block = resolveBlock(id);
        if (block == null) return 0;
        return handler.method_15024(class_3468.field_15427, block);
    }

    /**
     * BLOCK_PLACED: 指定ブロックの設置回数 (used stat)。
     * ブロックの {@code asItem()}、BLOCK_ITEM_OVERRIDES の Item、ID をそのまま Item とみなしたもの、の順に試す。
     */
    private static long usedById(class_3469 handler, String blockId) {
        // Fallbacks run in order: the block's own item, then the override table, then the id read
        // as an item. The first one that resolves wins, even if its count is 0.
        if (blockId == null || blockId.isBlank()) return 0;
        class_2960 id = parseId(blockId);
        if (id == null) return 0;
        class_2248 block = resolveBlock(id);
        if (block != null) {
            class_1792 fromBlock = block.method_8389();
            if (fromBlock != class_1802.field_8162) {
                return handler.method_15024(class_3468.field_15372, fromBlock);
            }
        }
        // asItem() が AIR の block は BLOCK_ITEM_OVERRIDES の item で解決
        if ("minecraft".equals(id.method_12836())) {
            String overrideItemPath = BLOCK_ITEM_OVERRIDES.get(id.method_12832());
            if (overrideItemPath != null) {
                // This is reached when the block is unknown or its item is AIR. An override found
                // here takes precedence over treating the id as an item.
                class_1792 overrideItem = resolveItem(IdentifierCompat.of("minecraft", overrideItemPath));
                if (overrideItem != null) {
                    return handler.method_15024(class_3468.field_15372, overrideItem);
                }
            }
        }
        // This covers ids that name an item rather than a block, such as an override target given
        // directly.
        class_1792 item = resolveItem(id);
        if (item != null) {
            return handler.method_15024(class_3468.field_15372, item);
        }
        return 0;
    }

    /** Entity type 解決を RegistryCompat に委譲。見つからなければ null。 */
    private static class_1299<?> resolveEntityType(class_2960 id) {
        return RegistryCompat.entityTypeById(id);
    }

    /** Block 解決を RegistryCompat に委譲。見つからなければ null。 */
    private static class_2248 resolveBlock(class_2960 id) {
        return RegistryCompat.blockById(id);
    }

    /** Item 解決を RegistryCompat に委譲。見つからなければ null。 */
    private static class_1792 resolveItem(class_2960 id) {
        return RegistryCompat.itemById(id);
    }

    /**
     * 与えられた stat type とサブ ID の有効性 (= registry に対応要素が存在するか) を判定する。
     *
     * <p>対象: {@link ScoreboardManager.StatType#MOB_KILL} ({@code minecraft:zombie} 等),
     * {@link ScoreboardManager.StatType#ITEM_MINED} ({@code minecraft:diamond_ore} 等),
     * {@link ScoreboardManager.StatType#BLOCK_PLACED} ({@code minecraft:torch} 等)。
     * それ以外の stat type はサブ ID を使わないため常に true。
     *
     * <p>{@code BLOCK_PLACED} は {@link #BLOCK_ITEM_OVERRIDES} の還元 item や、ID をそのまま Item とみなした場合も
     * 有効と見做す。
     *
     * @param type   stat type。null なら false
     * @param subId  settings が持つ sub ID (raw)。MOB_KILL/ITEM_MINED/BLOCK_PLACED 以外では評価されない
     * @return 対応要素が存在すれば true
     */
    public static boolean isKnownSubId(ScoreboardManager.StatType type, String subId) {
        if (type == null) return false;
        switch (type) {
            // Validation mirrors the lookup order of killedById, minedById and usedById. Whatever
            // it accepts resolves to something in valueOf.
            case MOB_KILL, ITEM_MINED, BLOCK_PLACED -> {
                if (subId == null || subId.isBlank()) return false;
                class_2960 id = parseId(subId);
                if (id == null) return false;
                return switch (type) {
                    case MOB_KILL -> resolveEntityType(id) != null;
                    case ITEM_MINED -> resolveBlock(id) != null;
                    case BLOCK_PLACED -> {
                        class_2248 block = resolveBlock(id);
                        if (block != null && block.method_8389() != class_1802.field_8162) yield true;
                        // asItem() が AIR の block でも override の item が解決できれば有効
                        String overrideItemPath = "minecraft".equals(id.method_12836())
                            ? BLOCK_ITEM_OVERRIDES.get(id.method_12832()) : null;
                        if (overrideItemPath != null
                            && resolveItem(IdentifierCompat.of("minecraft", overrideItemPath)) != null) {
                            yield true;
                        }
                        yield resolveItem(id) != null;
                    }
                    // This is only needed for switch completeness. The outer case already limits
                    // type to the three listed.
                    default -> true;
                };
            }
            default -> {
                return true;
            }
        }
    }

    /**
     * ID 文字列を {@link StatIds} の namespace / path 分離で Identifier に変換する。
     * 空・null や変換に失敗した場合は null。
     */
    public static class_2960 parseId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // Any exception from splitting or building the identifier maps to null. Callers treat
            // null as "unknown id".
            return IdentifierCompat.of(StatIds.namespaceOf(raw), StatIds.pathOf(raw));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * HOSTILE_MOBS のうち registry に存在する mob の ID (名前空間なし) をソートして返す。
     */
    public static List<String> hostileMobIds() {
        List<String> ids = new ArrayList<>();
        for (String id : HOSTILE_MOBS) {
            if (resolveEntityType(IdentifierCompat.of("minecraft", id)) != null) {
                ids.add(id);
            }
        }
        // Set.of has no stable iteration order, so the list is sorted to give callers a
        // deterministic order.
        ids.sort(String::compareTo);
        return ids;
    }
}
