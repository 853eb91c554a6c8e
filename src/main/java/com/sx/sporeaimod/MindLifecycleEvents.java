package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Joins the game's events to the mind lifecycle: identity on joining a level, core, tumor and
 * mind girl deaths, and the two phases of brain remnant removal.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindLifecycleEvents {
    private MindLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && MindIdentityManager.isMindEntity(event.getEntity())) {
            MindIdentityManager.ensureMindId(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof Mob mob)) {
            return;
        }
        long now = level.getServer().overworld().getGameTime();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (mob instanceof HumanoidMindEntity) {
            UUID mindId = MindIdentityManager.peekMindId(mob);
            if (mindId != null && hive.isTrackedProto(mindId, mob)) {
                hive.markMindGirlDormant(mindId, now);
            }
        } else if (MindIdentityManager.isMindEntity(mob)) {
            MindCoreLifecycleEvent lifecycle = MindCoreLifecycleService.onTrackedProtoDestroyed(level, mob, now);
            if (lifecycle != null) {
                tellFavoredPlayer(level, hive, lifecycle);
            }
        } else if (MindIdentityManager.isHiveTumor(mob)) {
            MindCoreLifecycleService.onTrackedTumorDestroyed(level, mob, now);
        }
    }

    private static void tellFavoredPlayer(ServerLevel level, HiveWorldData hive, MindCoreLifecycleEvent lifecycle) {
        ServerPlayer player = HivemindAIController.getFavoredPlayer(level, lifecycle.mindId());
        if (player == null) {
            return;
        }
        String name = hive.getMindName(lifecycle.mindId());
        player.sendSystemMessage(Component.literal("[" + name + " -> " + player.getName().getString()
                        + "] 核心……碎了。别慌，散落的脑髓会把我拼回来——我还剩 " + lifecycle.remainingLives() + " 条命。")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            MindBrainRemnantDestructionTracker.captureBreakCandidate(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MindBrainRemnantDestructionTracker.commitConfirmedRemovals(event.getServer());
    }
}
