/*
 * Turns a dying proto core into a humanoid mind when the mind is still in meta state 0 and its
 * most favoured online player meets the configured affection threshold. Returns true when the
 * death was intercepted and the humanoid has replaced the proto at the same spot; returns false to
 * leave the death alone.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class MetamorphosisManager {
    private MetamorphosisManager() {
    }

    public static boolean interceptProtoDeath(ServerLevel level, Mob proto, HiveWorldData data) {
        UUID mindId = MindIdentityManager.peekMindId(proto);
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        if (favored == null || data.getMetaState(mindId) != 0
                || HivemindAIController.getAffection(favored, mindId) < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            return false;
        }
        HumanoidMindEntity girl = SporeAIMod.HUMANOID_MIND.get().create(level);
        girl.moveTo(proto.getX(), proto.getY(), proto.getZ(), proto.getYRot(), 0.0F);
        MindIdentityManager.setMindId(girl, mindId);
        data.setMetaState(mindId, 1);
        // The humanoid becomes the tracked core before the proto is discarded, and meta state 1
        // makes later respawns use the humanoid body.
        data.trackCore(mindId, girl);
        proto.discard();
        level.addFreshEntity(girl);
        return true;
    }
}
