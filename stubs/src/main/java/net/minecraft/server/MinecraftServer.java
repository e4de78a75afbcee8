// Stand-in for Minecraft's MinecraftServer, reduced to what this mod calls and what the stand-in
// host (DedicatedServer in this package) drives: a run directory with world/, the player manager,
// the user cache, a task queue run between ticks, and tick times.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_7497;

public class MinecraftServer implements Executor {
    private final Path runDirectory;
    private final Path worldDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_7497 apiServices;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private final Consumer<String> console;
    private class_2170 commandManager;
    private int ticks;

    public MinecraftServer(Path runDirectory, Consumer<String> console) {
        this.runDirectory = runDirectory;
        this.worldDirectory = runDirectory.resolve("world");
        this.console = console;
        this.apiServices = new class_7497(new class_3312(runDirectory.resolve("usercache.json")));
    }

    /** Builds the command manager, which fires Fabric's command registration. */
    public void registerCommands() {
        commandManager = new class_2170();
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getTicks */
    public int method_3780() {
        return ticks;
    }

    /** getRunDirectory */
    public Path method_3831() {
        return runDirectory;
    }

    /** getSavePath */
    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.method_27423());
    }

    /** getTickTimes: nanoseconds each of the last 100 ticks took */
    public long[] method_54835() {
        return tickTimes;
    }

    /** getApiServices */
    public class_7497 method_73550() {
        return apiServices;
    }

    /** getCommandSource: the console, at level 4 */
    public class_2168 method_3739() {
        return new class_2168(this, null, 4);
    }

    /** Queues a task for the server thread; it runs before the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, then one tick (END_SERVER_TICK fires), and records its duration. */
    public void tick() {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ticks++;
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimes[ticks % tickTimes.length] = System.nanoTime() - start;
    }

    /** A message to the console (command feedback for the console source). */
    public void sendConsoleMessage(class_2561 message) {
        console.accept(message.getString());
    }
}
