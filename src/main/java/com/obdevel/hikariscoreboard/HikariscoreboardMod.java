/*
 * Wires the mod into the Fabric lifecycle: initialization registers packets, the command, the
 * player-list packet handler and the listeners, then hooks server start, end-of-tick, block and
 * entity interaction, stop, join and disconnect. The started server is held in a volatile static
 * field that getServer exposes to other code. On start, configuration, stats and scoreboard
 * settings load before the Discord service starts. Each tick drives load monitoring, the broadcast
 * scheduler, Discord and pending menu screens, while interaction hooks feed the scheduler by
 * marking the acting player dirty. Disconnect drops that player's entries from every per-player
 * cache.
 */
package com.obdevel.hikariscoreboard;

import com.obdevel.hikariscoreboard.command.HikariscoreboardCommand;
import com.obdevel.hikariscoreboard.compat.NetworkChannel;
import com.obdevel.hikariscoreboard.discord.DiscordConfig;
import com.obdevel.hikariscoreboard.discord.DiscordService;
import com.obdevel.hikariscoreboard.events.PlayerJoinListener;
import com.obdevel.hikariscoreboard.events.PlayerLevelListener;
import com.obdevel.hikariscoreboard.gui.HikariMenu;
import com.obdevel.hikariscoreboard.index.StatIndexes;
import com.obdevel.hikariscoreboard.net.BroadcastScheduler;
import com.obdevel.hikariscoreboard.net.NetworkLoadMonitor;
import com.obdevel.hikariscoreboard.net.RateLimiter;
import com.obdevel.hikariscoreboard.network.PlayerListPacketHandler;
import com.obdevel.hikariscoreboard.network.RankingPacketSender;
import com.obdevel.hikariscoreboard.network.TwinPackets;
import com.obdevel.hikariscoreboard.profile.UsercacheReader;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardManager;
import com.obdevel.hikariscoreboard.scoreboard.ScoreboardRenderer;
import com.obdevel.hikariscoreboard.storage.StatsStore;

import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_3222;
import net.minecraft.class_3988;
import net.minecraft.server.MinecraftServer;

public class HikariscoreboardMod implements ModInitializer {
    public static final String MOD_ID = "hikariscoreboard";

    /**
     * Set by the start hook and cleared by the stop hook; volatile so that a read from any thread
     * sees the last write, and null whenever no server is running.
     */
    private static volatile MinecraftServer server;

    @Override
    public void onInitialize() {
        // Runs in onInitialize, before any lifecycle hook below can fire, so packet types are
        // registered before a server exists.
        TwinPackets.register();

        HikariscoreboardCommand.register();
        PlayerListPacketHandler.register();

        PlayerJoinListener.register();
        PlayerLevelListener.register();

        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            // Assigned before the loaders run, so getServer is already non-null while they
            // execute.
            server = started;
            DiscordConfig.load(started);
            StatsStore.load(started);
            ScoreboardManager.load();
            DiscordService.start(started);
        });

        ServerTickEvents.END_SERVER_TICK.register(tickServer -> {
            NetworkLoadMonitor.update(tickServer);
            BroadcastScheduler.tick(tickServer);
            DiscordService.tick();
            HikariMenu.tickPendingScreens();

            // Every 100 ticks, reload usercache.json if it has changed.
            if (tickServer.method_3780() % 100 == 0) {
                UsercacheReader.refreshIfChanged(tickServer);
            }
        });

        // Mark the acting server-side player dirty after block breaks, block-item
        // uses and merchant interactions.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, entity) -> {
            // Skipped when the world's method_8608 reports true; the same guard opens both
            // callbacks below.
            if (world.method_8608()) return;
            if (player instanceof class_3222 sp) {
                BroadcastScheduler.markPlayerDirty(sp.method_5667());
            }
        });
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (world.method_8608()) return class_1269.field_5811;
            if (player instanceof class_3222 sp) {
                var stack = player.method_5998(hand);
                // Only a held stack whose item is a class_1747 marks the player; any other item
                // passes through unmarked.
                if (stack.method_7909() instanceof class_1747) {
                    BroadcastScheduler.markPlayerDirty(sp.method_5667());
                }
            }
            // Returned on every path, so marking the player never changes the result this callback
            // reports.
            return class_1269.field_5811;
        });
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (world.method_8608()) return class_1269.field_5811;
            if (player instanceof class_3222 sp
                && entity instanceof class_3988) {
                BroadcastScheduler.markPlayerDirty(sp.method_5667());
            }
            return class_1269.field_5811;
        });

        // Discord stops first, then the final saves run, then StatIndexes and UsercacheReader shut
        // down, and clearing the field makes getServer return null from here on.
        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> {
            DiscordService.stop();
            // Final flush of stats and scoreboard settings.
            StatsStore.saveNow();
            ScoreboardManager.saveNow();
            StatIndexes.shutdown();
            UsercacheReader.shutdown();
            server = null;
        });

        // Clean up per-player state on disconnect.
        NetworkChannel.onPlayDisconnect((srv, handler) -> {
            UUID uuid = handler.method_5667();
            // StatIndexes receives the whole handler, while the modules after it take only the
            // UUID read once above.
            StatIndexes.onPlayerLeave(handler);
            RankingPacketSender.clearCache(uuid);
            BroadcastScheduler.onPlayerLeave(uuid);
            ScoreboardRenderer.onPlayerLeave(uuid);
            RateLimiter.evictPlayer(uuid);
            PlayerLevelListener.onPlayerLeave(uuid);
            ScoreboardManager.saveIfDirty();
        });

        // On join, clear any stale render state for that UUID before the scheduler picks the player up.
        NetworkChannel.onPlayJoin((srv, handler) -> {
            ScoreboardRenderer.onPlayerLeave(handler.method_5667());
            BroadcastScheduler.onPlayerJoin(handler.method_5667());
        });
    }

    public static MinecraftServer getServer() {
        // Null before SERVER_STARTED fires and after SERVER_STOPPING, so callers must check the
        // result.
        return server;
    }
}
