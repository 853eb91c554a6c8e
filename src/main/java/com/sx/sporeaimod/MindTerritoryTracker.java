package com.sx.sporeaimod;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindTerritoryTracker {
    private MindTerritoryTracker() {
    }

    /**
     * Each mind with a spore unit within warningRadius of another mind's core commits one
     * territory event against that mind per scan.
     */
    public static void scan(MinecraftServer server, MindConflictTuning tuning, long now) {
        if (!tuning.territoryEnabled()) {
            return;
        }
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        for (UUID owner : HiveWorldData.get(server.overworld()).getKnownMindIds()) {
            Entity core = state.acceptsDynamicRelationEvent(owner) ? MindIdentityManager.findMindEntity(server, owner) : null;
            if (core == null || !(core.level() instanceof ServerLevel level)) {
                continue;
            }
            Set<UUID> intruders = new LinkedHashSet<>();
            for (Mob unit : level.getEntitiesOfClass(Mob.class, core.getBoundingBox().inflate(tuning.warningRadius()),
                    mob -> mob.isAlive() && HiveBrain.isSporeEntity(mob) && !MindIdentityManager.isMindEntity(mob))) {
                UUID unitMind = MindAffiliationManager.getAffiliatedMindId(unit);
                if (unitMind != null && !unitMind.equals(owner) && unit.distanceTo(core) <= tuning.warningRadius()) {
                    intruders.add(unitMind);
                }
            }
            for (UUID intruder : intruders) {
                state.applyRelationEvent(new MindRelationEvent(
                        MindRelationEvent.Type.TERRITORY_INCURSION, intruder, owner, null, now), tuning);
            }
        }
    }

    /**
     * Whether the entity stands within radius of the mind's living core in the same level.
     */
    public static boolean isInsideCoreDefense(ServerLevel level, UUID mindId, Entity entity, double radius) {
        Entity core = MindIdentityManager.findMindEntity(level.getServer(), mindId);
        return core != null && core.level() == entity.level() && core.distanceTo(entity) <= radius;
    }
}
