/*
 * Binds spore entities to a mind identity as they spawn from one another, and records and consumes
 * brain lineage positions. Most methods read and write the overworld's HiveWorldData and
 * MultiMindWorldData, so every dimension shares one store. A proto over a spore brain block
 * records a lineage entry, and a tumor later spawned at that position either inherits that mind or
 * is flagged exhausted. canTumorCreateProto then decides whether the tumor may produce a proto,
 * and inheritProtoFromTumor hands the mind to that proto and completes native recovery. Children,
 * infected units and evolved replacements copy affiliation from their source, while the link,
 * deactivation and orphaning methods clear or reassign it.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class MindLineageManager {
    /**
     * Set to true on a tumor by inheritTumor when its lineage is exhausted or archived;
     * canTumorCreateProto returns false for any tumor carrying it, before looking at any mind
     * state.
     */
    public static final String EXHAUSTED_LINEAGE_KEY = "spore_ai_exhausted_lineage";
    /**
     * Threshold used by completeProtoDeathProducer: with generation 2 and four active remnants of
     * generation 2 the fallback is skipped, while three remnants still trigger it.
     */
    public static final int NATIVE_TUMOR_MINIMUM_REMNANTS = 4;

    private MindLineageManager() {
    }

    /**
     * Records pos as a lineage for the proto's mind, but only on a server level, only for a proto
     * that already has a mind id, only while the mind's meta state is 0, and only when the block
     * there is a spore block.
     */
    public static void recordBrainRemnant(Entity proto, BlockPos pos) {
        if (proto == null || pos == null
                || !(proto.level() instanceof ServerLevel level)) {
            return;
        }

        UUID mindId = MindIdentityManager.peekMindId(proto);
        if (mindId == null) {
            return;
        }

        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // Any nonzero meta state stops the recording.
        if (hive.getMetaState(mindId) != 0) {
            return;
        }

        ResourceLocation blockId =
                BuiltInRegistries.BLOCK.getKey(
                        level.getBlockState(pos).getBlock());

        // The block check is a substring match, so any spore block whose path contains "brain"
        // anywhere qualifies; a block with no registry key is rejected.
        if (blockId == null
                || !"spore".equals(blockId.getNamespace())
                || !blockId.getPath().contains("brain")) {
            return;
        }

        // The active flag is fixed when the entry is stored; inheritTumor checks permanent death
        // again later because it may change in between.
        boolean active = MindLifecycleRules.canLineageRegenerate(
                hive.isPermanentlyDead(mindId));
        String dimension =
                level.dimension().location().toString();

        MultiMindWorldData.get(level.getServer().overworld())
                .recordLineage(
                        dimension,
                        pos,
                        mindId,
                        hive.getDeathCount(mindId),
                        active);
    }

    /**
     * Acts only while a native recovery is running and has not yet reached its tumor stage. Unless
     * the mind has active lineage and enough remnants of its current generation (the death count),
     * it falls back to MindCoreLifecycleService at the current game time.
     */
    public static void completeProtoDeathProducer(ServerLevel level,
                                                  LivingEntity sourceProto) {
        if (level == null || sourceProto == null) {
            return;
        }

        UUID mindId = MindIdentityManager.peekMindId(sourceProto);

        if (mindId == null) {
            return;
        }

        HiveWorldData hive =
                HiveWorldData.get(level.getServer().overworld());

        if (!hive.isNativeRecoveryActive(mindId)) {
            return;
        }

        if (hive.isNativeTumorRecovery(mindId)) {
            return;
        }

        MultiMindWorldData state =
                MultiMindWorldData.get(level.getServer().overworld());

        boolean hasAnyActiveLineage =
                state.hasActiveLineageForMind(mindId);

        int generation = hive.getDeathCount(mindId);

        int activeRemnants =
                state.countActiveLineageForMindGeneration(
                        mindId,
                        generation);

        // When no lineage is active, the fallback runs whatever the remnant count is.
        if (hasAnyActiveLineage
                && activeRemnants >= NATIVE_TUMOR_MINIMUM_REMNANTS) {
            return;
        }

        MindCoreLifecycleService.fallbackNativeRecovery(
                level,
                mindId,
                level.getGameTime());
    }

    /**
     * Looks up the lineage stored for this dimension and trigger position; with no entry, the
     * tumor is returned untouched and stays unaffiliated.
     */
    public static Entity inheritTumor(Level rawLevel,
                                      BlockPos triggerPos,
                                      Entity tumor) {
        if (!(rawLevel instanceof ServerLevel level)
                || triggerPos == null
                || tumor == null) {
            return tumor;
        }

        MultiMindWorldData state =
                MultiMindWorldData.get(level.getServer().overworld());

        String dimension =
                level.dimension().location().toString();

        MultiMindWorldData.LineageRecord record =
                state.getLineage(dimension, triggerPos);

        if (record == null) {
            return tumor;
        }

        UUID mindId = record.mindId();
        HiveWorldData hive =
                HiveWorldData.get(level.getServer().overworld());

        boolean active = record.active()
                && MindLifecycleRules.canLineageRegenerate(
                hive.isPermanentlyDead(mindId));

        // An exhausted tumor keeps the mind id only as a string, so it is never affiliated and
        // cannot pass canTumorCreateProto.
        if (!active || state.isArchived(mindId)) {
            tumor.getPersistentData()
                    .putBoolean(EXHAUSTED_LINEAGE_KEY, true);
            tumor.getPersistentData()
                    .putString("spore_ai_exhausted_mind_id",
                            mindId.toString());
            return tumor;
        }

        MindIdentityManager.setMindId(tumor, mindId);
        MindAffiliationManager.markAffiliated(
                tumor,
                mindId,
                MindAffiliationManager.AffiliationSource.LINEAGE);

        // Read before markTumorRecovery because that call changes the recovery state; comparing
        // the before and after values lets the achievement fire only on a real step from remnant
        // to tumor recovery, not on later tumors.
        boolean wasRemnant =
                hive.isNativeRecoveryActive(mindId)
                        && !hive.isNativeTumorRecovery(mindId);

        hive.markTumorRecovery(mindId);

        boolean becameTumor =
                wasRemnant && hive.isNativeTumorRecovery(mindId);

        if (becameTumor) {
            MindRecoveryAchievementManager.onTumorRecoveryStarted(
                    level,
                    mindId);
        }

        state.markWorldHasSeenMind();

        return tumor;
    }

    /**
     * Takes the parent's affiliation first and, failing that, the parent's own id when the parent
     * is a mind entity. A child that is itself a mind entity takes the id as its identity; any
     * other child is only marked as lineage.
     */
    public static Entity inheritChild(Entity parent, Entity child) {
        if (parent == null || child == null) {
            return child;
        }

        UUID parentMind =
                MindAffiliationManager.getAffiliatedMindId(parent);

        if (parentMind == null && MindIdentityManager.isMindEntity(parent)) {
            parentMind = MindIdentityManager.peekMindId(parent);
        }

        if (parentMind == null) {
            return child;
        }

        if (MindIdentityManager.isMindEntity(child)) {
            MindIdentityManager.setMindId(child, parentMind);
        } else {
            MindAffiliationManager.markLineage(child, parentMind);
        }

        return child;
    }

    /**
     * Player sources credit their own UUID pool and stop there. For other sources, inheritChild
     * runs before markInfected, so the child receives lineage marking and helper ownership first
     * and the infected mark last.
     */
    public static Entity inheritInfected(Entity source,
                                         Entity child) {
        if (source == null || child == null) {
            return child;
        }

        // A player's infections fill the player's own pool, which personal calamities spend.
        if (source instanceof Player) {
            creditInfection(source.getUUID(), child);
            return child;
        }

        UUID sourceMind =
                MindAffiliationRules.resolveInfectedMind(
                        MindAffiliationManager.getAffiliatedMindId(
                                source));

        // If the rules resolve no mind from the source's affiliation, the child is returned
        // unchanged and no points are credited.
        if (sourceMind == null) {
            return child;
        }

        inheritChild(source, child);

        if (child instanceof Mob childMob) {
            MindIdentityManager.copyHelperOwnership(
                    source,
                    childMob);
        }

        MindAffiliationManager.markInfected(child, sourceMind);
        creditInfection(sourceMind, child);

        MindInfectionAchievementManager.onInfectedInherited(
                source,
                child,
                sourceMind);
        return child;
    }

    /**
     * Adds the child type's nutrient cost to the pool; a cost of 0 or less adds nothing. Example:
     * cost 5 on a pool of 10 leaves 15. Unlike the rest of this class it uses the child's own
     * level's HiveWorldData, not the overworld's.
     */
    private static void creditInfection(UUID pool, Entity child) {
        int cost = UnitNutrientCostService.cost(BuiltInRegistries.ENTITY_TYPE.getKey(child.getType()).toString());
        if (cost > 0 && child.level() instanceof ServerLevel level) {
            HiveWorldData hive = HiveWorldData.get(level);
            hive.setMindInfectionPoints(pool, hive.getMindInfectionPoints(pool) + cost);
        }
    }

    /**
     * Affiliation and helper ownership are copied before addFreshEntity, so the replacement enters
     * the world already affiliated. The achievement hook runs on any server level, even when
     * spawning failed or the source had no mind, and receives both facts.
     */
    public static boolean spawnEvolvedReplacement(Level level,
                                                  Entity source,
                                                  Entity replacement) {
        if (level == null || source == null || replacement == null) {
            return false;
        }

        UUID sourceMind =
                MindAffiliationManager.getAffiliatedMindId(source);

        if (sourceMind != null) {
            MindAffiliationManager.copyAffiliation(
                    source,
                    replacement);

            if (replacement instanceof Mob replacementMob) {
                MindIdentityManager.copyHelperOwnership(
                        source,
                        replacementMob);
            }
        }

        boolean spawned = level.addFreshEntity(replacement);

        if (level instanceof ServerLevel serverLevel) {
            MindSporeLifecycleAchievementManager.onEvolutionCompleted(
                    serverLevel,
                    source,
                    replacement,
                    sourceMind,
                    spawned);
        }

        return spawned;
    }

    /**
     * Returns true for an unaffiliated tumor. Returns false for an exhausted tumor or a mind that
     * is archived or permanently dead. Also false for a lineage tumor whose recovery has not
     * reached the tumor stage, and whenever a living entity for that mind already exists anywhere
     * on the server.
     */
    public static boolean canTumorCreateProto(Entity tumor) {
        if (tumor == null
                || !(tumor.level() instanceof ServerLevel level)) {
            return false;
        }

        if (tumor.getPersistentData()
                .getBoolean(EXHAUSTED_LINEAGE_KEY)) {
            return false;
        }

        UUID mindId =
                MindAffiliationManager.getAffiliatedMindId(tumor);

        if (mindId == null) {
            return true;
        }

        MultiMindWorldData state =
                MultiMindWorldData.get(level.getServer().overworld());
        HiveWorldData hive =
                HiveWorldData.get(level.getServer().overworld());

        if (state.isArchived(mindId)
                || hive.isPermanentlyDead(mindId)) {
            return false;
        }

        boolean recoveryTumor =
                MindAffiliationManager.getAffiliationSource(tumor)
                        == MindAffiliationManager.AffiliationSource.LINEAGE
                        && hive.isNativeRecoveryActive(mindId);

        if (recoveryTumor
                && !hive.isNativeTumorRecovery(mindId)) {
            return false;
        }

        Entity existingCore =
                MindIdentityManager.findMindEntity(
                        level.getServer(),
                        mindId);

        return existingCore == null;
    }

    /**
     * Moves the tumor's mind to the new proto. On a server, the tumor-recovery flag and remaining
     * lives are read before completeNativeRecovery, since that call changes them and the
     * eligibility rule compares the values before and after.
     */
    public static Entity inheritProtoFromTumor(Entity tumor,
                                                Entity proto) {
        if (tumor == null || proto == null) {
            return proto;
        }

        UUID mindId =
                MindAffiliationManager.getAffiliatedMindId(tumor);

        if (mindId != null) {
            if (tumor.level() instanceof ServerLevel level) {
                HiveWorldData hive =
                        HiveWorldData.get(level.getServer().overworld());
                boolean wasTumorRecovery =
                        hive.isNativeTumorRecovery(mindId);
                int livesBefore = hive.getRemainingLives(mindId);
                MindIdentityManager.setMindId(proto, mindId);
                hive.completeNativeRecovery(mindId, proto);

                boolean eligible =
                        MindRecoveryAchievementRules.nativeCompletionEligible(
                                wasTumorRecovery,
                                hive.isNativeRecoveryActive(mindId),
                                livesBefore,
                                hive.getRemainingLives(mindId));

                if (eligible) {
                    MindRecoveryAchievementManager
                            .onNativeRecoveryCompleted(
                                    level,
                                    mindId);
                }
            } else {
                MindIdentityManager.setMindId(proto, mindId);
            }
        }

        return proto;
    }

    /**
     * Unlinking clears only the linked affiliation. Linking assigns the nearest usable core, and
     * only to an entity with no affiliation yet, so an existing owner is never replaced here.
     */
    public static void onLinkedChanged(Entity entity,
                                       boolean linked) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }

        if (!linked) {
            MindAffiliationManager.clearLinkedAffiliation(
                    entity,
                    false);
            return;
        }

        if (MindAffiliationManager.getAffiliatedMindId(entity) != null) {
            return;
        }

        UUID nearestMind =
                findNearestLinkCore(level, entity);

        if (nearestMind != null) {
            MindAffiliationManager.markLinkedIfUnowned(
                    entity,
                    nearestMind);
        }
    }

    /**
     * Searches a box inflated by 320 blocks on every side for living mind entities and affiliated
     * tumors. Archived and permanently dead minds are skipped, and the mind of the closest
     * remaining candidate is returned, or null if none remain.
     */
    private static UUID findNearestLinkCore(ServerLevel level,
                                            Entity linkedEntity) {
        AABB area = linkedEntity.getBoundingBox()
                .inflate(320.0D);

        List<Entity> candidates = level.getEntities(
                linkedEntity,
                area,
                candidate -> candidate != null
                        && candidate.isAlive()
                        && (MindIdentityManager.isMindEntity(candidate)
                        || isTumor(candidate)
                        && MindAffiliationManager
                        .getAffiliatedMindId(candidate) != null));

        UUID nearest = null;
        double best = Double.MAX_VALUE;
        MultiMindWorldData state =
                MultiMindWorldData.get(level.getServer().overworld());
        HiveWorldData hive =
                HiveWorldData.get(level.getServer().overworld());

        for (Entity core : candidates) {
            // A mind entity belongs to its own identity, with or without an affiliation.
            UUID mindId = MindIdentityManager.isMindEntity(core)
                    ? MindIdentityManager.peekMindId(core)
                    : MindAffiliationManager.getAffiliatedMindId(core);

            if (mindId == null
                    || state.isArchived(mindId)
                    || hive.isPermanentlyDead(mindId)) {
                continue;
            }

            // Squared distances keep the same order as real distances, so no square root is
            // needed; with the strict comparison, a tie keeps the candidate found first.
            double distance = core.distanceToSqr(linkedEntity);

            if (distance < best) {
                best = distance;
                nearest = mindId;
            }
        }

        return nearest;
    }

    /**
     * Any spore entity type whose path contains "tumor" counts, so the match is by substring and
     * not by exact type.
     */
    private static boolean isTumor(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null
                && "spore".equals(id.getNamespace())
                && id.getPath().contains("tumor");
    }

    /**
     * Does nothing on null input; otherwise it hands the whole mind over to MultiMindWorldData to
     * deactivate.
     */
    public static void deactivateLineage(ServerLevel level,
                                         UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }

        MultiMindWorldData.get(level.getServer().overworld())
                .deactivateLineageForMind(mindId);
    }

    /**
     * Walks every entity in every server level and strips this mind's affiliation from each one.
     * Mind entities themselves are skipped, so a core keeps its identity; mobs also lose helper
     * ownership and their current target.
     */
    public static void orphanAffiliatedUnits(ServerLevel rootLevel,
                                             UUID mindId) {
        if (rootLevel == null || mindId == null) {
            return;
        }

        for (ServerLevel level : rootLevel.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(entity)
                        || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))) {
                    continue;
                }

                MindAffiliationManager.clearAffiliation(entity);

                if (entity instanceof Mob mob) {
                    MindIdentityManager.clearHelperOwnership(mob);
                    mob.setTarget(null);
                }
            }
        }
    }
}
