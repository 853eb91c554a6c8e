// Stand-in for the FML loader: boots the mod on an in-memory server.
package stubhost;

import java.io.File;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.*;
import net.neoforged.fml.config.*;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInHost implements AutoCloseable {
    private final MinecraftServer server;
    private final ModContainer container;

    private StandInHost(MinecraftServer server, ModContainer container) { this.server = server; this.container = container; }

    public static StandInHost boot(Path gameDir) {
        NeoForge.EVENT_BUS = NeoForge.newBus();
        BuiltInRegistries.resetToBuiltIns();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = null;
        try {
            Path root = Path.of(StandInHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path file : Files.walk(root.resolve("com/sx/sporeaimod")).sorted()
                    .filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, StandInHost.class.getClassLoader());
                // Every annotated class is registered on the game bus here, ignoring the bus and
                // dist that NeoForge reads from the annotation's attributes.
                if (c.isAnnotationPresent(EventBusSubscriber.class)) NeoForge.EVENT_BUS.register(c);
                if (c.isAnnotationPresent(Mod.class)) {
                    container = new ModContainer(c.getAnnotation(Mod.class).value());
                    // Only a constructor taking exactly an event bus and a container is tried,
                    // whereas FML also accepts other parameter combinations.
                    c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, gameDir.resolve("config"));
        BuiltInRegistries.REGISTRY.forEach(registry -> modBus.post(new RegisterEvent(registry)));
        AttributeSupplier.BY_TYPE.clear();
        modBus.post(new EntityAttributeCreationEvent(AttributeSupplier.BY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        // The dist is set only after mods are constructed, whereas FML fixes it before any mod
        // class loads.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        return new StandInHost(new MinecraftServer(gameDir.resolve("world")), container);
    }

    public MinecraftServer server() { return server; }
    public ServerLevel overworld() { return server.overworld(); }
    public ModContainer container() { return container; }
    public void startServer() { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    public void tick() { server.tickServer(() -> true); }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(server, overworld(), name);
        BlockPos spawn = overworld().getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        NetworkRegistry.connectClient(player);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public void chat(ServerPlayer player, String text) {
        NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
    }

    public boolean breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()
                && level.removeBlock(pos, false);
    }

    public void saveAndReload() { server.saveEverything(); overworld().getDataStorage().clearCache(); }

    @Override
    public void close() { server.saveEverything(); }
}
