package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Achievements for where a player stands between minds: fighting alongside the mind they sided
 * with, and being cared for by more than one mind.
 */
public final class MindRelationPositionAchievementManager {
    private MindRelationPositionAchievementManager() {
    }

    /**
     * A player who sided with the attacking mind against the target mind gets chosen_side when
     * that mind's units strike the other.
     */
    public static void onCrossMindDamage(ServerLevel level, Entity source, LivingEntity target, UUID sourceMind, UUID targetMind) {
        MindAchievementWorldData data = MindAchievementWorldData.get(level);
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (data.hasSided(player.getUUID(), sourceMind, targetMind)) {
                HivemindAIController.grantAdvancement(player, "chosen_side");
            }
        }
    }

    /**
     * At each attention settlement, a player with whom two or more living minds have a
     * relationship gets contested_heart.
     */
    public static void onAttentionSettlement(MinecraftServer server, MultiMindWorldData state, long now) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            int minds = 0;
            for (UUID mindId : hive.getKnownMindIds()) {
                if (state.acceptsDynamicRelationEvent(mindId) && !hive.isPermanentlyDead(mindId)
                        && hive.hasMindPlayerRelationship(mindId, player.getUUID())) {
                    minds++;
                }
            }
            if (minds >= 2) {
                HivemindAIController.grantAdvancement(player, "contested_heart");
            }
        }
    }
}
