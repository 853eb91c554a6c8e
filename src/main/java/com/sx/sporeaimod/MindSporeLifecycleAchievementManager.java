/*
 * Grants the evolution_completed advancement to the favored player of the evolving mind, and only
 * when the evolution actually spawned a replacement.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindSporeLifecycleAchievementManager {
    private MindSporeLifecycleAchievementManager() {
    }

    public static void onEvolutionCompleted(ServerLevel level, Entity source, Entity replacement, UUID mindId,
            boolean spawned) {
        if (spawned) {
            MindRecoveryAchievementManager.grantToFavored(level, mindId, "evolution_completed");
        }
    }
}
