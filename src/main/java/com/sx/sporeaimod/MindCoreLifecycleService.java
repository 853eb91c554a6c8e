/*
 * Handles the destruction of a mind's core and the collapse of its recovery. Destroying the
 * tracked proto starts native recovery in HiveWorldData at the proto's position, clears war
 * campaigns and pending chat and AI work for that mind, and reports the outcome as a lifecycle
 * event. Destroying a hive tumor during tumor recovery, or losing remnants as detected by the
 * remnant tracker, goes through fallbackNativeRecovery. That method may archive a permanently dead
 * mind and deactivate its lineage.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

public final class MindCoreLifecycleService {
    private MindCoreLifecycleService() {
    }

    public static MindCoreLifecycleEvent onTrackedProtoDestroyed(ServerLevel level, Mob proto, long gameTime) {
        if (level == null || proto == null) {
            return null;
        }

        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // Only the proto the hive tracks for this mind counts. Any other mob with the same mind id
        // returns null.
        if (mindId == null || !hive.isTrackedProto(mindId, proto)) {
            return null;
        }

        UUID coreEntityId = proto.getUUID();
        MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
        hive.beginNativeRecovery(mindId, coreEntityId, gameTime, proto.blockPosition());
        MindRecoveryAchievementManager.onNativeRecoveryStarted(level, mindId, proto.blockPosition());
        multi.clearWarCampaignsFor(mindId);
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.invalidateLifecycleTransactions(mindId);

        // Death count, remaining lives and respawn time are read after beginNativeRecovery, so
        // they reflect the state once the core is gone.
        return new MindCoreLifecycleEvent(
                MindCoreLifecycleEvent.Type.CORE_DESTROYED,
                mindId,
                coreEntityId,
                gameTime,
                hive.getDeathCount(mindId),
                hive.getRemainingLives(mindId),
                MindCoreLifecycleEvent.State.REMNANT_RECOVERY,
                hive.getRespawnAt(mindId)
        );
    }

    public static boolean onTrackedTumorDestroyed(ServerLevel level, Mob tumor, long gameTime) {
        if (level == null || tumor == null || !MindIdentityManager.isHiveTumor(tumor)) {
            return false;
        }

        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // A tumor with no mind id, or whose mind is not in tumor recovery, returns false and
        // changes nothing.
        UUID mindId = MindIdentityManager.peekMindId(tumor);
        if (mindId == null || !hive.isNativeTumorRecovery(mindId)) {
            return false;
        }

        return fallbackNativeRecovery(level, mindId, gameTime);
    }

    public static boolean fallbackNativeRecovery(ServerLevel level, UUID mindId, long gameTime) {
        if (level == null || mindId == null) {
            return false;
        }

        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        boolean wasNativeRecovery = hive.isNativeRecoveryActive(mindId);
        if (!wasNativeRecovery) {
            return false;
        }

        // Lives and origin are read before the hive fallback, so eligibility can compare the
        // values from before and after.
        int livesBefore = hive.getRemainingLives(mindId);
        BlockPos recoveryOrigin = hive.getNativeRecoveryOrigin(mindId);
        hive.fallbackNativeRecovery(mindId, gameTime);
        boolean recoveryStillActiveAfter = hive.isNativeRecoveryActive(mindId);
        int livesAfter = hive.getRemainingLives(mindId);
        boolean permanentlyDeadAfter = hive.isPermanentlyDead(mindId);
        boolean eligible = MindRecoveryAchievementRules.fallbackEligible(
                wasNativeRecovery,
                recoveryStillActiveAfter,
                livesBefore,
                livesAfter,
                permanentlyDeadAfter
        );
        // Archiving depends only on permanent death, so it happens even when the fallback is not
        // eligible.
        if (permanentlyDeadAfter) {
            MindWorldRebirthManager.archivePermanentlyDeadMind(level, mindId, recoveryOrigin);
        }
        if (!eligible) {
            return false;
        }

        // Returns true only for an eligible fallback, after the lineage is deactivated and the
        // achievement is recorded.
        MindLineageManager.deactivateLineage(level, mindId);
        MindRecoveryAchievementManager.onNativeRecoveryFallback(level, mindId);
        return true;
    }
}
