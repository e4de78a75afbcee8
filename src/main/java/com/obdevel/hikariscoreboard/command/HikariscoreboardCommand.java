/*
 * Builds and registers the "hikari" command tree, through which players pick the stat shown on
 * their own sidebar and operators at permission level 2 change other players' sidebars and
 * server-wide settings. Stat changes follow one path: a literal or parsed token becomes a StatType
 * plus an optional sub-id, and the sub-id is checked against VanillaStatsReader. ScoreboardManager
 * then stores the choice and marks the sidebar visible, and ScoreboardBroadcaster re-sends it.
 * Self-service commands go through a per-player rate limit first. The suggestion helpers list
 * registry ids from RegistryCompat in the canonical form produced by StatIds.
 */
package com.obdevel.hikariscoreboard.command;

import com.obdevel.hikariscoreboard.compat.CommandCompat;
import com.obdevel.hikariscoreboard.compat.PermissionCompat;
import com.obdevel.hikariscoreboard.compat.RegistryCompat;
import com.obdevel.hikariscoreboard.compat.TextCompat;
import com.obdevel.hikariscoreboard.discord.DiscordService;
import com.obdevel.hikariscoreboard.gui.HikariMenu;
import com.obdevel.hikariscoreboard.log.HikariLog;
import com.obdevel.hikariscoreboard.net.RateLimiter;
import com.obdevel.hikariscoreboard.network.RankingPacketSender;
import com.obdevel.hikariscoreboard.network.ScoreboardBroadcaster;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager.StatType;
import com.obdevel.hikariscoreboard.storage.StatIds;
import com.obdevel.hikariscoreboard.storage.StatsStore;
import com.obdevel.hikariscoreboard.storage.VanillaStatsReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_124;
import net.minecraft.class_1299;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class HikariscoreboardCommand {

    /**
     * Plain stat names offered by suggestStats for the view command, including both aliases of two
     * stats. They mirror the non-compound cases of parseStat, so a new plain stat added there but
     * not here parses without being suggested.
     */
    private static final List<String> SIMPLE_STATS = List.of(
        "blocks_mined", "blocks_placed", "deaths", "hostile_kills", "ores_mined",
        "villager_trades", "player_level", "playerlevel", "ping", "health",
        "crafting_count", "crafting");

    /**
     * Only static members, so instances are never needed.
     */
    private HikariscoreboardCommand() {}

    /**
     * Builds the whole tree inside the CommandCompat callback and attaches every child to root
     * before the single dispatcher.register call at the end.
     */
    public static void register() {
        CommandCompat.register(dispatcher -> {
            // A bare "/hikari" opens the menu and needs a player; from the console requirePlayer
            // throws PLAYER_ONLY.
            var root = class_2170.<class_2168>method_9247("hikari")
                .executes(ctx -> {
                    var player = requirePlayer(ctx.getSource());
                    HikariMenu.open(player);
                    return 1;
                });

            root.then(class_2170.<class_2168>method_9247("show")
                .executes(ctx -> toggleSelf(ctx.getSource(), true)));

            root.then(class_2170.<class_2168>method_9247("hide")
                .executes(ctx -> toggleSelf(ctx.getSource(), false)));

            // Each literal maps to one StatType with no sub-id. Here only "playerlevel" and
            // "crafting" are accepted, while the view command's parseStat also takes
            // "player_level" and "crafting_count".
            root.then(class_2170.<class_2168>method_9247("blocks_mined")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.BLOCKS_MINED, null)));
            root.then(class_2170.<class_2168>method_9247("blocks_placed")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.BLOCKS_PLACED, null)));
            root.then(class_2170.<class_2168>method_9247("deaths")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.DEATHS, null)));
            root.then(class_2170.<class_2168>method_9247("hostile_kills")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.HOSTILE_KILLS, null)));
            root.then(class_2170.<class_2168>method_9247("ores_mined")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.ORES_MINED, null)));
            root.then(class_2170.<class_2168>method_9247("villager_trades")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.VILLAGER_TRADES, null)));
            root.then(class_2170.<class_2168>method_9247("playerlevel")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.PLAYER_LEVEL, null)));
            root.then(class_2170.<class_2168>method_9247("ping")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.PING, null)));
            root.then(class_2170.<class_2168>method_9247("health")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.HEALTH, null)));
            root.then(class_2170.<class_2168>method_9247("crafting")
                .executes(ctx -> setSelf(ctx.getSource(), StatType.CRAFTING_COUNT, null)));
            root.then(class_2170.<class_2168>method_9247("mob")
                .then(class_2170.method_9244("mobId", StringArgumentType.greedyString())
                    .suggests((ctx, b) -> suggestEntityIds(b))
                    .executes(ctx -> {
                        // The greedy string takes the rest of the input, so the id may carry a
                        // namespace colon; trimming drops trailing spaces before setSelf checks
                        // the id.
                        String id = StringArgumentType.getString(ctx, "mobId").trim();
                        return setSelf(ctx.getSource(), StatType.MOB_KILL, id);
                    })));

            root.then(class_2170.<class_2168>method_9247("mine")
                .then(class_2170.method_9244("itemId", StringArgumentType.greedyString())
                    .suggests((ctx, b) -> suggestBlockIds(b))
                    .executes(ctx -> {
                        // "mine" suggests block ids and stores ITEM_MINED, while "place" below
                        // suggests item ids and stores BLOCK_PLACED.
                        String id = StringArgumentType.getString(ctx, "itemId").trim();
                        return setSelf(ctx.getSource(), StatType.ITEM_MINED, id);
                    })));

            root.then(class_2170.<class_2168>method_9247("place")
                .then(class_2170.method_9244("blockId", StringArgumentType.greedyString())
                    .suggests((ctx, b) -> suggestItemIds(b))
                    .executes(ctx -> {
                        String id = StringArgumentType.getString(ctx, "blockId").trim();
                        return setSelf(ctx.getSource(), StatType.BLOCK_PLACED, id);
                    })));

            root.then(buildViewCommand());

            root.then(class_2170.<class_2168>method_9247("refresh")
                .requires(src -> PermissionCompat.hasPermissionLevel(src, 2))
                .executes(ctx -> {
                    // Three outcomes are handled: UNAVAILABLE and COOLDOWN return 0, and any other
                    // result counts as queued and returns 1.
                    var result = DiscordService.requestImmediateRefresh();
                    if (result == DiscordService.RefreshResult.UNAVAILABLE) {
                        CommandCompat.sendFeedback(ctx.getSource(), green("Discord refresh is unavailable."), false);
                        return 0;
                    }
                    if (result == DiscordService.RefreshResult.COOLDOWN) {
                        CommandCompat.sendFeedback(ctx.getSource(),
                            green("Discord refresh is on cooldown. Try again in "
                                + DiscordService.immediateRefreshCooldownSeconds() + "s."), false);
                        return 0;
                    }
                    // This is the only refresh message that passes true as the last sendFeedback
                    // argument.
                    CommandCompat.sendFeedback(ctx.getSource(), green("Discord leaderboard refresh queued."), true);
                    return 1;
                }));

            root.then(class_2170.<class_2168>method_9247("debug")
                .requires(src -> PermissionCompat.hasPermissionLevel(src, 2))
                .executes(ctx -> sendDebugReport(ctx.getSource())));

            root.then(class_2170.<class_2168>method_9247("toplimit")
                .requires(src -> PermissionCompat.hasPermissionLevel(src, 2))
                .then(class_2170.method_9244("value", LongArgumentType.longArg(1, RankingPacketSender.maxTopLimit()))
                    .executes(ctx -> {
                        int requested = (int) LongArgumentType.getLong(ctx, "value");
                        StatsStore.setTopLimit(requested);
                        CommandCompat.sendFeedback(ctx.getSource(),
                            green("Vanilla sidebar top limit set to " + StatsStore.topLimit()
                                + " (Hikari-Tweaks HUD is not affected)"), true);
                        return 1;
                    })));

            root.then(class_2170.<class_2168>method_9247("fakeplayers")
                .requires(src -> PermissionCompat.hasPermissionLevel(src, 2))
                .then(class_2170.<class_2168>method_9247("include")
                    .executes(ctx -> {
                        StatsStore.setIncludeFakePlayers(true);
                        // refreshAll re-sends every sidebar so the ranking changes at once; the
                        // "exclude" branch does the same.
                        ScoreboardBroadcaster.refreshAll();
                        CommandCompat.sendFeedback(ctx.getSource(),
                            green("Carpet Bot scores will be included in the ranking."), true);
                        return 1;
                    }))
                .then(class_2170.<class_2168>method_9247("exclude")
                    .executes(ctx -> {
                        StatsStore.setIncludeFakePlayers(false);
                        ScoreboardBroadcaster.refreshAll();
                        CommandCompat.sendFeedback(ctx.getSource(),
                            green("Carpet Bot scores will be excluded from the ranking."), true);
                        return 1;
                    }))
                .executes(ctx -> {
                    CommandCompat.sendFeedback(ctx.getSource(),
                        green("Carpet Bot scores: " + (StatsStore.includeFakePlayers() ? "include" : "exclude")),
                        false);
                    return 1;
                }));

            dispatcher.register(root);
        });
    }

    private static LiteralArgumentBuilder<class_2168> buildViewCommand() {
        var view = class_2170.<class_2168>method_9247("view")
            .requires(src -> PermissionCompat.hasPermissionLevel(src, 2));

        view.then(viewBranch("@s", Target.ON_SELF));
        view.then(viewBranch("@a", Target.ONLINE_ALL));
        view.then(viewBranch("@o", Target.ALL_KNOWN));

        view.then(
            class_2170.method_9244("playerName", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    // Names come from StatsStore, so offline players it knows about are suggested
                    // too. word() means a name can't contain spaces.
                    StatsStore.allPlayerNames().forEach(b::suggest);
                    return b.buildFuture();
                })
                .then(buildViewStats(Target.NAMED_ANY))
        );

        return view;
    }

    private static LiteralArgumentBuilder<class_2168> viewBranch(String lit, Target target) {
        // Every target kind shares the same stats argument and handler; only the Target passed in
        // differs.
        return class_2170.<class_2168>method_9247(lit).then(buildViewStats(target));
    }

    private static RequiredArgumentBuilder<class_2168, String> buildViewStats(Target target) {
        // The stats argument is greedy, but the handler rejects inner whitespace, so "mine:stone
        // extra" fails with "Unknown stats." rather than being parsed.
        return class_2170.method_9244("stats", StringArgumentType.greedyString())
            .suggests((ctx, b) -> suggestStats(b))
            .executes(ctx -> {
                String token = StringArgumentType.getString(ctx, "stats").trim();
                if (token.isEmpty() || token.chars().anyMatch(Character::isWhitespace)) {
                    CommandCompat.sendFeedback(ctx.getSource(), green("Unknown stats."), false);
                    return 0;
                }
                ParsedStat stat = parseStat(token);
                if (stat == null) {
                    CommandCompat.sendFeedback(ctx.getSource(), green("Unknown stats."), false);
                    return 0;
                }
                // Only compound stats carry a sub-id, and it must be known for that type before
                // any target is resolved or changed.
                if (stat.subId() != null && !VanillaStatsReader.isKnownSubId(stat.type(), stat.subId())) {
                    CommandCompat.sendFeedback(ctx.getSource(), green("Unknown id: " + stat.subId()), false);
                    return 0;
                }
                // Targets are resolved only after the stat is fully validated, so a bad token
                // never triggers player lookups.
                return applyView(ctx.getSource(), resolveRefs(ctx, target), stat.type(), stat.subId());
            });
    }

    private static int sendDebugReport(class_2168 source) {
        // Each report line is both sent to the caller and logged with its formatting stripped. The
        // return value is the line count.
        List<String> lines = DebugReport.build(source.method_9211());
        for (String line : lines) {
            CommandCompat.sendFeedback(source, TextCompat.literal(line), false);
            HikariLog.info(DebugReport.strip(line));
        }
        return lines.size();
    }

    private static boolean allowPlayerCommand(class_2168 source, class_3222 player) {
        // The limiter is keyed on the player's UUID and the "command" action. show, hide and the
        // stat literals share it, but view, refresh and the other operator commands never call it.
        if (RateLimiter.tryAction(player.method_5667(), "command")) {
            return true;
        }
        CommandCompat.sendFeedback(source, green("Please wait a moment before using this command again."), false);
        return false;
    }

    /**
     * Order: require a player, spend a rate-limit slot, validate the sub-id, then store. The slot
     * is used up even when the id turns out to be unknown.
     */
    private static int setSelf(class_2168 source, StatType type, String subId) throws CommandSyntaxException {
        var player = requirePlayer(source);
        if (!allowPlayerCommand(source, player)) return 0;
        if (subId != null && !VanillaStatsReader.isKnownSubId(type, subId)) {
            CommandCompat.sendFeedback(source, green("Unknown id: " + subId), false);
            return 0;
        }
        ScoreboardManager.set(player.method_5667(), type, subId);
        // Choosing a stat also forces the sidebar visible, so a player who had hidden it sees the
        // new choice.
        ScoreboardManager.setVisible(player.method_5667(), true);
        ScoreboardBroadcaster.refreshPlayer(player.method_5667());
        // With a sub-id, the message shows "label (subId)"; otherwise it shows the label alone.
        String label = subId != null ? type.label + " (" + subId + ")" : type.label;
        CommandCompat.sendFeedback(source, green("Scoreboard changed to " + label), false);
        return 1;
    }

    /**
     * Showing re-sends the sidebar through the broadcaster, while hiding goes straight to
     * RankingPacketSender.hide for this player.
     */
    private static int toggleSelf(class_2168 source, boolean visible) throws CommandSyntaxException {
        var player = requirePlayer(source);
        if (!allowPlayerCommand(source, player)) return 0;
        ScoreboardManager.setVisible(player.method_5667(), visible);
        if (visible) {
            ScoreboardBroadcaster.refreshPlayer(player.method_5667());
        } else {
            RankingPacketSender.hide(player);
        }
        CommandCompat.sendFeedback(source, green(visible ? "Scoreboard shown." : "Scoreboard hidden."), false);
        return 1;
    }

    private static int applyView(class_2168 source, Collection<PlayerRef> targets, StatType type, String subId) {
        // An empty target list, such as an unknown name for NAMED_ANY, reports "No players found."
        // and returns 0.
        if (targets.isEmpty()) {
            CommandCompat.sendFeedback(source, green("No players found."), false);
            return 0;
        }
        // Each target is stored, made visible and refreshed by UUID, so offline targets still get
        // their stored choice. The return value is the number of targets.
        for (PlayerRef t : targets) {
            ScoreboardManager.set(t.uuid(), type, subId);
            ScoreboardManager.setVisible(t.uuid(), true);
            ScoreboardBroadcaster.refreshPlayer(t.uuid());
        }
        CommandCompat.sendFeedback(source,
            green("Updated scoreboard for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Turns a Target into UUID and name pairs. Online players always come from the server's player
     * list, and only ALL_KNOWN and NAMED_ANY fall back to StatsStore.
     */
    private static Collection<PlayerRef> resolveRefs(CommandContext<class_2168> ctx, Target target) throws CommandSyntaxException {
        List<PlayerRef> refs = new ArrayList<>();
        class_2168 source = ctx.getSource();
        switch (target) {
            // "@s" from the console throws PLAYER_ONLY rather than returning an empty list.
            case ON_SELF -> refs.add(playerRef(requirePlayer(source)));
            case ONLINE_ALL -> source.method_9211().method_3760().method_14571()
                .forEach(p -> refs.add(playerRef(p)));
            case ALL_KNOWN -> {
                // Online players first, then every known name not already covered by UUID
                Map<UUID, String> names = new LinkedHashMap<>();
                source.method_9211().method_3760().method_14571()
                    .forEach(p -> names.put(p.method_5667(), p.method_5477().getString()));
                // putIfAbsent keeps an online player's current name over a stored name for the
                // same UUID. Stored names whose UUID can't be found are skipped.
                for (String n : StatsStore.allPlayerNames()) {
                    UUID u = StatsStore.findUuidByName(n);
                    if (u != null) names.putIfAbsent(u, n);
                }
                names.forEach((u, n) -> refs.add(new PlayerRef(u, n)));
            }
            case NAMED_ANY -> {
                // An online player with that name wins and break leaves the switch. Otherwise
                // StatsStore maps the name to a UUID, and if that fails the list stays empty.
                String pn = StringArgumentType.getString(ctx, "playerName");
                class_3222 online = source.method_9211().method_3760().method_14566(pn);
                if (online != null) { refs.add(playerRef(online)); break; }
                UUID u = StatsStore.findUuidByName(pn);
                if (u != null) refs.add(new PlayerRef(u, pn));
            }
        }
        return refs;
    }

    private static PlayerRef playerRef(class_3222 p) {
        return new PlayerRef(p.method_5667(), p.method_5477().getString());
    }

    /**
     * How the view command picks its targets: the caller, online players, every known player, or
     * one named player.
     */
    private enum Target { ON_SELF, ONLINE_ALL, ALL_KNOWN, NAMED_ANY }

    private static CompletableFuture<Suggestions> suggestStats(SuggestionsBuilder builder) {
        // A recognised prefix switches to id completion. Otherwise plain names and prefixes
        // starting with the text are offered, so "m" suggests "mob:" and "mine:" and no plain
        // name.
        String rem = builder.getRemainingLowerCase();
        if (rem.startsWith("mine:")) return suggestPrefixed(builder, "mine:", () -> blockIds());
        if (rem.startsWith("place:")) return suggestPrefixed(builder, "place:", () -> blockItemIds());
        if (rem.startsWith("mob:")) return suggestPrefixed(builder, "mob:", () -> entityTypeIds());
        for (String s : SIMPLE_STATS) {
            if (s.startsWith(rem)) builder.suggest(s);
        }
        if ("mob:".startsWith(rem)) builder.suggest("mob:");
        if ("mine:".startsWith(rem)) builder.suggest("mine:");
        if ("place:".startsWith(rem)) builder.suggest("place:");
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestPrefixed(SuggestionsBuilder builder, String prefix, Supplier<Iterator<String>> ids) {
        // Removes the prefix, matches the rest against the ids, and puts the prefix back on each
        // suggestion. The Supplier builds the id list only when its prefix has been typed. Unlike
        // suggestIfMatches, only the canonical form is matched.
        String rem = builder.getRemainingLowerCase().substring(prefix.length());
        for (var it = ids.get(); it.hasNext(); ) {
            String id = it.next();
            if (id.startsWith(rem)) builder.suggest(prefix + id);
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestItemIds(SuggestionsBuilder b) {
        // Offers every registered item, whereas "place:" in view draws on blockItemIds, which
        // keeps only class_1747 instances.
        String rem = b.getRemainingLowerCase();
        for (class_1792 i : RegistryCompat.allItems()) {
            suggestIfMatches(b, RegistryCompat.idOf(i), rem);
        }
        return b.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestBlockIds(SuggestionsBuilder b) {
        // Feeds the "mine" literal with every registered block.
        String rem = b.getRemainingLowerCase();
        for (class_2248 blk : RegistryCompat.allBlocks()) {
            suggestIfMatches(b, RegistryCompat.idOf(blk), rem);
        }
        return b.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestEntityIds(SuggestionsBuilder b) {
        // Feeds the "mob" literal with every registered entity type.
        String rem = b.getRemainingLowerCase();
        for (var e : RegistryCompat.allEntityTypes()) {
            suggestIfMatches(b, RegistryCompat.idOf(e), rem);
        }
        return b.buildFuture();
    }

    // Matches either the canonical id or the bare path without namespace
    private static void suggestIfMatches(SuggestionsBuilder b, class_2960 id, String remaining) {
        // The suggestion is always the canonical form, so text that matches only the bare path
        // still completes to the canonical id.
        String canonical = StatIds.canonical(id.method_12836(), id.method_12832());
        if (canonical.startsWith(remaining) || id.method_12832().startsWith(remaining)) {
            b.suggest(canonical);
        }
    }

    public static Iterator<String> blockIds() {
        // Builds a fresh list on every call, so it reflects the registry at that moment.
        List<String> ids = new ArrayList<>();
        for (class_2248 b : RegistryCompat.allBlocks()) ids.add(canonicalIdOf(RegistryCompat.idOf(b)));
        return ids.iterator();
    }

    public static Iterator<String> blockItemIds() {
        List<String> ids = new ArrayList<>();
        // Keeps only items that are instances of class_1747.
        for (class_1792 i : RegistryCompat.allItems()) if (i instanceof class_1747) ids.add(canonicalIdOf(RegistryCompat.idOf(i)));
        return ids.iterator();
    }

    public static Iterator<String> entityTypeIds() {
        List<String> ids = new ArrayList<>();
        // Entity type ids in canonical form, used for "mob:" completion.
        for (class_1299<?> e : RegistryCompat.allEntityTypes()) ids.add(canonicalIdOf(RegistryCompat.idOf(e)));
        return ids.iterator();
    }

    private static String canonicalIdOf(class_2960 id) {
        // Keeps suggested ids in the same form that StatIds uses elsewhere.
        return StatIds.canonical(id.method_12836(), id.method_12832());
    }

    /**
     * applyView reads only uuid; name records which name was resolved.
     */
    private record PlayerRef(UUID uuid, String name) {}

    /**
     * One shared exception type whose create() gives a fresh error each time a non-player runs a
     * player-only command.
     */
    private static final SimpleCommandExceptionType PLAYER_ONLY =
        new SimpleCommandExceptionType(new LiteralMessage("This command can only be used by a player."));

    private static class_3222 requirePlayer(class_2168 source) throws CommandSyntaxException {
        class_3222 player;
        try {
            // Any exception from this call counts the same as a null result, so both end in
            // PLAYER_ONLY.
            player = source.method_44023();
        } catch (Exception e) {
            player = null;
        }
        if (player == null) throw PLAYER_ONLY.create();
        return player;
    }

    /**
     * Every feedback message in this class goes through here, so they all share one colour.
     */
    private static class_2561 green(String msg) {
        return TextCompat.literal(msg, class_124.field_1060);
    }

    /**
     * subId is null for plain stats and non-empty for compound ones.
     */
    private record ParsedStat(StatType type, String subId) {}

    private static ParsedStat parseStat(String token) {
        // Matching ignores case, so "DEATHS" and "deaths" both work. Anything that is not a plain
        // name or alias goes on to parseCompound.
        return switch (token.toLowerCase()) {
            case "blocks_mined" -> new ParsedStat(StatType.BLOCKS_MINED, null);
            case "blocks_placed" -> new ParsedStat(StatType.BLOCKS_PLACED, null);
            case "deaths" -> new ParsedStat(StatType.DEATHS, null);
            case "hostile_kills" -> new ParsedStat(StatType.HOSTILE_KILLS, null);
            case "ores_mined" -> new ParsedStat(StatType.ORES_MINED, null);
            case "villager_trades" -> new ParsedStat(StatType.VILLAGER_TRADES, null);
            case "player_level", "playerlevel" -> new ParsedStat(StatType.PLAYER_LEVEL, null);
            case "ping" -> new ParsedStat(StatType.PING, null);
            case "health" -> new ParsedStat(StatType.HEALTH, null);
            case "crafting_count", "crafting" -> new ParsedStat(StatType.CRAFTING_COUNT, null);
            default -> parseCompound(token.toLowerCase());
        };
    }

    private static ParsedStat parseCompound(String token) {
        // Splits at the first colon and keeps any later colons in the sub-id:
        // "mine:minecraft:stone" gives prefix "mine" and sub-id "minecraft:stone". ":stone",
        // "mine:" and "foo" all return null.
        int i = token.indexOf(':');
        if (i <= 0 || i == token.length() - 1) return null;
        String prefix = token.substring(0, i);
        String subId = token.substring(i + 1);
        return switch (prefix) {
            case "mine" -> new ParsedStat(StatType.ITEM_MINED, subId);
            case "place" -> new ParsedStat(StatType.BLOCK_PLACED, subId);
            case "mob" -> new ParsedStat(StatType.MOB_KILL, subId);
            default -> null;
        };
    }
}
