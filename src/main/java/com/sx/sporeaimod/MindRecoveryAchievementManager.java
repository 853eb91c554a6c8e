/*
 * Maps each recovery milestone to a fixed advancement id and grants it to the mind's favored
 * player through HivemindAIController. The hooks hold no state, and nothing here checks
 * eligibility; callers decide when each milestone has happened.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class MindRecoveryAchievementManager {
    private MindRecoveryAchievementManager() {
    }

    public static void onNativeRecoveryStarted(ServerLevel level, UUID mindId, BlockPos origin) {
        grantToFavored(level, mindId, "native_recovery_started");
    }

    public static void onTumorRecoveryStarted(ServerLevel level, UUID mindId) {
        grantToFavored(level, mindId, "tumor_recovery_started");
    }

    public static void onNativeRecoveryCompleted(ServerLevel level, UUID mindId) {
        grantToFavored(level, mindId, "native_recovery_completed");
    }

    public static void onNativeRecoveryFallback(ServerLevel level, UUID mindId) {
        grantToFavored(level, mindId, "native_recovery_fallback");
    }

    /**
     * Every hook goes through here, so a new milestone needs only a wrapper that names its
     * advancement id.
     */
    static void grantToFavored(ServerLevel level, UUID mindId, String advancementId) {
        HivemindAIController.grantAdvancement(HivemindAIController.getFavoredPlayer(level, mindId), advancementId);
    }
}
