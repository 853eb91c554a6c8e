/*
 * Finds foreign spore units near each mind's core and records territory incursions, and checks
 * whether an entity stands inside a core's defense radius. scan goes through every known mind and
 * skips any whose core entity cannot be found. For each other mind that has at least one
 * affiliated unit within warningRadius, it records one TERRITORY_INCURSION event from that mind
 * against the owner.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindTerritoryTracker {
    private MindTerritoryTracker() {
    }

    public static void scan(MinecraftServer server, MindConflictTuning tuning, long now) {
        if (!tuning.territoryEnabled()) {
            return;
        }
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        for (UUID owner : HiveWorldData.get(server.overworld()).getKnownMindIds()) {
            Entity core = MindIdentityManager.findMindEntity(server, owner);
            if (core == null) {
                continue;
            }
            // The box inflated by the radius is a coarse prefilter, and distanceTo then drops
            // units in its corners; mind entities and units of the owner itself are excluded.
            core.level().getEntitiesOfClass(Mob.class, core.getBoundingBox().inflate(tuning.warningRadius()),
                            mob -> mob.isAlive() && HiveBrain.isSporeEntity(mob) && !MindIdentityManager.isMindEntity(mob)
                                    && mob.distanceTo(core) <= tuning.warningRadius())
                    .stream().map(MindAffiliationManager::getAffiliatedMindId)
                    .filter(Objects::nonNull).filter(mind -> !mind.equals(owner)).distinct()
                    .forEach(intruder -> state.applyRelationEvent(new MindRelationEvent(
                            MindRelationEvent.Type.TERRITORY_INCURSION, intruder, owner, null, now), tuning));
        }
    }

    public static boolean isInsideCoreDefense(ServerLevel level, UUID mindId, Entity entity, double radius) {
        Entity core = MindIdentityManager.findMindEntity(level.getServer(), mindId);
        // A core in another dimension never counts, because the level check fails before any
        // distance is measured.
        return core != null && core.level() == entity.level() && core.distanceTo(entity) <= radius;
    }
}
