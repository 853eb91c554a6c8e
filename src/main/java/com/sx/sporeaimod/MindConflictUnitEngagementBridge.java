/*
 * Every 40 server ticks, while mind conflict is enabled in config, gives idle spore mobs a target
 * from a rival mind. For each living spore mob in every level that has no living target, it looks
 * up the mob's mind and scans nearby spore mobs tied to a different mind. It keeps those that
 * MindConflictRules allows it to attack and targets the closest one.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictUnitEngagementBridge {
    /**
     * Added on every side of the attacker's bounding box, so the search area is a box, not a
     * sphere, reaching 32 blocks past the hitbox.
     */
    private static final double ACQUIRE_RADIUS = 32.0;

    private MindConflictUnitEngagementBridge() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // At the usual 20 ticks per second, this scan runs every 2 seconds.
        if (server == null || server.getTickCount() % 40 != 0) {
            return;
        }

        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            return;
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // A mob whose target has died counts as idle and may be retargeted.
                if (!(entity instanceof Mob attacker)
                        || !attacker.isAlive()
                        || !HiveBrain.isSporeEntity(attacker)
                        || attacker.getTags().contains("spore_peaceful_helper")
                        || (attacker.getTarget() != null && attacker.getTarget().isAlive())) {
                    continue;
                }

                UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
                if (attackerMind == null) {
                    continue;
                }

                AABB area = attacker.getBoundingBox().inflate(ACQUIRE_RADIUS);
                List<Mob> candidates = level.getEntitiesOfClass(Mob.class, area,
                        mob -> mob.isAlive() && HiveBrain.isSporeEntity(mob));
                Mob nearestRival = null;
                double bestDistance = Double.MAX_VALUE;
                for (Mob candidate : candidates) {
                    if (candidate == attacker || candidate.getTags().contains("spore_peaceful_helper")) {
                        continue;
                    }
                    UUID targetMind = MindAffiliationManager.getAffiliatedMindId(candidate);
                    if (targetMind == null || attackerMind.equals(targetMind)) {
                        continue;
                    }
                    MindRelationState state = MindConflictManager.relationState(level, attackerMind, targetMind);
                    // Border defense applies only when the relation is hostile, the tuning flag is
                    // on and the candidate is inside the attacker's core defense radius.
                    boolean borderDefense = state == MindRelationState.HOSTILE
                            && tuning.hostileBorderDefense()
                            && MindTerritoryTracker.isInsideCoreDefense(level, attackerMind, candidate, tuning.coreRadius());
                    if (!MindConflictRules.canAttack(attackerMind, targetMind, state, borderDefense)) {
                        continue;
                    }
                    // Squared distance keeps the ordering without a square root. Because the
                    // comparison is strict, the first candidate wins a tie: 9.0 beats 16.0, and a
                    // later 9.0 does not replace it.
                    double distance = attacker.distanceToSqr(candidate);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearestRival = candidate;
                    }
                }
                // If no rival qualifies, the mob's current target is left unchanged.
                if (nearestRival != null) {
                    attacker.setTarget(nearestRival);
                }
            }
        }
    }
}
