// Stand-in for Minecraft's MinecraftServer: levels, players, advancements; tasks run on the next tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Path worldPath;
    private int tickCount;

    /** Stand-in constructor: the world lives in {@code worldPath}. */
    public MinecraftServer(Path worldPath) { this.worldPath = worldPath; }

    /** Stand-in hook: creates a level (the overworld's data in world/data, others in world/DIM/data). */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        Path dir = dimension == Level.OVERWORLD ? worldPath : worldPath.resolve(dimension.location().getPath());
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, dir.resolve("data")));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    /** Queues the task; it runs on the server thread during the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        levels.values().forEach(level -> level.tick(hasTimeLeft));
        for (int pending = tasks.size(); pending > 0; pending--) {
            tasks.poll().run();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveEverything() { levels.values().forEach(level -> level.getDataStorage().save()); }

    public void halt(boolean wait) { tasks.clear(); }
}
