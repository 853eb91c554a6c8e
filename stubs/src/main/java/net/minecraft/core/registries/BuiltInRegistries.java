// Stand-in for Minecraft's BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final Registry<Block> BLOCK = add(new MappedRegistry<>(Registries.BLOCK));

    static {
        SporeStandInIds.registerAll();
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(MappedRegistry<T> registry) {
        REGISTRY.register(registry.key().location(), registry);
        return registry;
    }

    /** Stand-in hook: every registry back to its built-ins, dropping what a previous boot registered. */
    public static void resetToBuiltIns() {
        REGISTRY.forEach(registry -> ((MappedRegistry<?>) registry).resetToBuiltIns());
    }
}
