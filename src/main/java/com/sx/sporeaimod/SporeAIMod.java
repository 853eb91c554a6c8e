/*
 * Serves as the mod entry point. NeoForge constructs it with the mod event bus, and it then
 * registers two common configs, the humanoid mind entity type, that type's attributes and the
 * personality network hook. On the physical client it also registers the config screen.
 */
package com.sx.sporeaimod;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("spore_ai")
public final class SporeAIMod {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "spore_ai");
    /**
     * The hitbox is 0.6 blocks wide and 1.8 tall, and the mind spawns in the CREATURE category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HumanoidMindEntity>> HUMANOID_MIND =
            ENTITY_TYPES.register("humanoid_mind", () -> EntityType.Builder
                    .of(HumanoidMindEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("humanoid_mind"));

    public SporeAIMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        // Passing a file name keeps the multimind settings apart from the main config file.
        container.registerConfig(ModConfig.Type.COMMON, MultiMindConfig.SPEC, "spore_ai-multimind.toml");
        ENTITY_TYPES.register(modBus);
        // The attribute listener calls HUMANOID_MIND.get() only when the event fires, after the
        // deferred register has filled the holder.
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> event.put(HUMANOID_MIND.get(), HumanoidMindEntity.createAttributes().build()));
        modBus.addListener(MindPersonalityNetwork::register);
        // FMLEnvironment.dist is the physical side, so single-player games with their integrated
        // server also take this branch.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SporeAIModClient.registerConfigScreen(container);
        }
    }
}
