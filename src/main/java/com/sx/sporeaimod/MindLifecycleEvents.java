/*
 * Routes server events into the mind lifecycle. Joining entities get a mind id, deaths make a mind
 * girl dormant or cost a core a life depending on the entity kind, and block breaks feed the
 * brain-remnant tracker. Lives-left messages are queued on death and sent at the end of the server
 * tick, after the remnant removals are committed.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindLifecycleEvents {
    /**
     * Filled by onLivingDeath and emptied in onServerTick.
     */
    private static final List<Runnable> PENDING_DEATH_LINES = new ArrayList<>();

    private MindLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        MindIdentityManager.ensureMindId(event.getEntity());
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getServer().overworld().getGameTime();
        // Mind girls go dormant instead of losing a life; other mind entities are treated as proto
        // cores, and hive tumors as tumor cores.
        if (mob instanceof HumanoidMindEntity) {
            HiveWorldData.get(level).markMindGirlDormant(MindIdentityManager.peekMindId(mob), now);
        } else if (MindIdentityManager.isMindEntity(mob)) {
            MindCoreLifecycleEvent lifecycle = MindCoreLifecycleService.onTrackedProtoDestroyed(level, mob, now);
            // Nothing is queued when the service returns no event or when the mind has no favored
            // player.
            ServerPlayer player = lifecycle == null ? null : HivemindAIController.getFavoredPlayer(level, lifecycle.mindId());
            if (player != null) {
                // Told after the tick: the same die may still take a life in its fallback.
                PENDING_DEATH_LINES.add(() -> tellLivesLeft(level, player, lifecycle.mindId()));
            }
        } else if (MindIdentityManager.isHiveTumor(mob)) {
            MindCoreLifecycleService.onTrackedTumorDestroyed(level, mob, now);
        }
    }

    private static void tellLivesLeft(ServerLevel level, ServerPlayer player, UUID mindId) {
        HiveWorldData hive = HiveWorldData.get(level);
        // The line is chosen from hive state at the time of sending: a permanently dead mind gets
        // a farewell, and any other mind gets its current remaining lives.
        String line = hive.isPermanentlyDead(mindId) ? "核心……碎了。这次没有脑髓能把我拼回来了……再见。"
                : "核心……碎了。别慌，散落的脑髓会把我拼回来——我还剩 " + hive.getRemainingLives(mindId) + " 条命。";
        player.sendSystemMessage(Component.literal("[" + hive.getMindName(mindId) + " -> " + player.getName().getString()
                + "] " + line).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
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
        // Copy, then clear, then run, so the list is already empty before any line runs and each
        // queued line runs once.
        List<Runnable> lines = List.copyOf(PENDING_DEATH_LINES);
        PENDING_DEATH_LINES.clear();
        lines.forEach(Runnable::run);
    }
}
