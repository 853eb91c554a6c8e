// Stand-in for the FML loader and a Minecraft server: loads the mod as FML does and hosts it in memory.
package stubhost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Boots the mod under com.sx.sporeaimod on a fresh in-memory server, as FML does: constructs the @Mod class with a new
 * mod bus and container on the dist a test set (then back to the dedicated server, so it does not leak), registers
 * every @EventBusSubscriber class on the game bus, loads the configs from gameDir/config, posts the registration events
 * and creates the overworld (world data under gameDir/world). Each boot resets the game bus, registries and attributes.
 */
public final class StandInHost implements AutoCloseable {
    private final MinecraftServer server;
    private final ModContainer container;

    private StandInHost(MinecraftServer server, ModContainer container) { this.server = server; this.container = container; }

    public static StandInHost boot(Path gameDir) {
        NeoForge.EVENT_BUS = NeoForge.newBus();
        BuiltInRegistries.resetToBuiltIns();
        List<Class<?>> classes = scan("com/sx/sporeaimod");
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst().orElseThrow();
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + modClass, e);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))) {
                NeoForge.EVENT_BUS.register(c);
            }
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        BuiltInRegistries.REGISTRY.forEach(registry -> modBus.post(new RegisterEvent(registry)));
        AttributeSupplier.BY_TYPE.clear();
        modBus.post(new EntityAttributeCreationEvent(AttributeSupplier.BY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        return new StandInHost(new MinecraftServer(gameDir.resolve("world")), container);
    }

    /** The classes under a package folder, from the class directories on the classpath. */
    private static List<Class<?>> scan(String prefix) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(prefix))) {
                Path dir = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path f : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        String name = (prefix + "/" + dir.relativize(f)).replace('\\', '/').replace('/', '.');
                        try {
                            classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                        } catch (ClassNotFoundException | LinkageError e) {
                            // Not loadable here: FML would not load it either.
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return classes;
    }

    public MinecraftServer server() { return server; }
    public ServerLevel overworld() { return server.overworld(); }
    public ModContainer container() { return container; }
    public void startServer() { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    /** One server tick: ServerTickEvent.Pre, level ticks (game time +1), queued server tasks, ServerTickEvent.Post. */
    public void tick() { server.tickServer(() -> true); }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A player joining at the overworld spawn; the stand-in client's connection becomes this player's. */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(server, overworld(), name);
        BlockPos spawn = overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        NetworkRegistry.connectClient(player);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A chat line as the server receives it: posts ServerChatEvent. */
    public void chat(ServerPlayer player, String text) {
        NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal("<" + player.getScoreboardName() + "> " + text)));
    }

    /** A player breaking a block: BlockEvent.BreakEvent, then (unless cancelled) the block becomes air. */
    public boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()
                && level.removeBlock(pos, false);
    }

    /** Writes the dirty saved data to the world's files and drops what is loaded, so the next read comes from disk. */
    public void saveAndReload() {
        server.saveEverything();
        overworld().getDataStorage().clearCache();
    }

    @Override
    public void close() { server.saveEverything(); }
}
