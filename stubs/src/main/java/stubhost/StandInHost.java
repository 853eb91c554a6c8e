// Stand-in for the FML loader and a Minecraft server: loads the mod as FML does and hosts it in memory.
package stubhost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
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
import net.minecraft.world.level.Level;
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
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Boots the mod found under {@link #MOD_PACKAGE} on a fresh in-memory server, as FML does: constructs the @Mod class
 * with a new mod bus and container, registers every @EventBusSubscriber class, loads the configs from gameDir/config,
 * posts the registration events and creates the overworld (world data under gameDir/world). Each boot resets the
 * global state (game bus, registries, attributes; configs are re-registered by file name).
 */
public final class StandInHost implements AutoCloseable {
    public static final String MOD_PACKAGE = "com.sx.sporeaimod";
    private final MinecraftServer server;
    private final ModContainer container;

    private StandInHost(MinecraftServer server, ModContainer container) { this.server = server; this.container = container; }

    public static StandInHost boot(Path gameDir) {
        NeoForge.EVENT_BUS = NeoForge.newBus();
        BuiltInRegistries.resetToBuiltIns();
        List<Class<?>> classes = scan(MOD_PACKAGE);
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class under " + MOD_PACKAGE));
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        construct(modClass, modBus, container);
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))
                    && List.of(sub.value()).contains(FMLEnvironment.dist)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, gameDir.resolve("config"));
        }
        BuiltInRegistries.REGISTRY.forEach(registry -> modBus.post(new RegisterEvent(registry)));
        AttributeSupplier.BY_TYPE.clear();
        modBus.post(new EntityAttributeCreationEvent(AttributeSupplier.BY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.createLevel(Level.OVERWORLD);
        return new StandInHost(server, container);
    }

    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) {
        try {
            Constructor<?> constructor = modClass.getConstructors()[0];
            constructor.newInstance(Stream.of(constructor.getParameterTypes()).map(type -> type == IEventBus.class ? modBus
                    : type == ModContainer.class ? container : type == Dist.class ? FMLEnvironment.dist : null).toArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + modClass, e);
        }
    }

    /** The classes of a package and its sub-packages, from the class directories on the classpath. */
    private static List<Class<?>> scan(String pkg) {
        String prefix = pkg.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(prefix))) {
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(".class"))
                            .forEach(f -> names.add(prefix + "/" + root.relativize(f).toString().replace('\\', '/')));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names.stream().distinct().sorted().toList()) {
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // Not loadable here: FML would not load it either.
            }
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

    /** A player joining at the overworld spawn. */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(server, overworld(), name);
        BlockPos spawn = overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A chat line as the server receives it: posts ServerChatEvent; false when a handler cancelled it. */
    public boolean chat(ServerPlayer player, String text) {
        Component message = Component.literal("<" + player.getScoreboardName() + "> " + text);
        return !NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, message)).isCanceled();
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
        server.getAllLevels().forEach(level -> level.getDataStorage().clearCache());
    }

    @Override
    public void close() {
        server.saveEverything();
        server.halt(false);
    }
}
