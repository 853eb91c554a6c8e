// Stand-in for Minecraft's BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.*;
import net.minecraft.resources.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final Registry<Block> BLOCK = add(new MappedRegistry<>(Registries.BLOCK));

    static {
        // These registries start with only these spore ids and no vanilla entries, unlike
        // Minecraft's built-in registries.
        for (String id : ("proto hivetumor mound sieger howitzer stahl hohlfresser gazenbreacher kraken grakensenker leviathan"
                + " hindenburg verfall verfalldrache berserker bloater braiomil braurei brot brute charger clicker delusioner"
                + " goliath hevoker hindrac illager_sieger inf_drowned inf_evoker inf_hazmat inf_human inf_pillager inf_player"
                + " inf_villager inf_vindicator inf_wanderer inf_witch inquisitor knight leaper ogre scamper spitter"
                + " stahlmorder stalker umagi vanguard vigil wendigo").split(" ")) {
            Registry.register(ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("spore", id), EntityType.Builder
                    .<PathfinderMob>of((type, level) -> new PathfinderMob(type, level) { }, MobCategory.MONSTER).build(id));
        }
        Registry.register(BLOCK, ResourceLocation.fromNamespaceAndPath("spore", "brain_remnants"), new Block(true, null));
    }

    private BuiltInRegistries() { }

    private static <T> Registry<T> add(MappedRegistry<T> registry) {
        REGISTRY.register(registry.key().location(), registry);
        return registry;
    }

    // Stand-in hook.
    public static void resetToBuiltIns() {
        // Each registry drops every id outside the minecraft and spore namespaces.
        REGISTRY.forEach(registry -> ((MappedRegistry<?>) registry).resetToBuiltIns());
    }
}
