/*
 * Grants relation advancements based on the side a player has taken: chosen_side when minds a
 * player has sided between damage each other, and contested_heart for ties to at least two live
 * minds.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class MindRelationPositionAchievementManager {
    private MindRelationPositionAchievementManager() {
    }

    public static void onCrossMindDamage(ServerLevel level, Entity source, LivingEntity target, UUID sourceMind, UUID targetMind) {
        MindAchievementWorldData data = MindAchievementWorldData.get(level);
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Every online player is checked, not only those near the fight.
            if (data.hasSided(player.getUUID(), sourceMind, targetMind)) {
                HivemindAIController.grantAdvancement(player, "chosen_side");
            }
        }
    }

    public static void onAttentionSettlement(MinecraftServer server, MultiMindWorldData state, long now) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Counts known overworld minds that accept dynamic events, are not permanently dead
            // and have a relationship with this player.
            if (hive.getKnownMindIds().stream().filter(mindId -> state.acceptsDynamicRelationEvent(mindId)
                    && !hive.isPermanentlyDead(mindId) && hive.hasMindPlayerRelationship(mindId, player.getUUID())).count() >= 2) {
                HivemindAIController.grantAdvancement(player, "contested_heart");
            }
        }
    }
}
