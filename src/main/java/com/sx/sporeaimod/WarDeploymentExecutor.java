/*
 * Checks a scheduled WAR deployment attempt against the live source and target mind entities,
 * their conflict relation and the source mind's infection-point balance, then spawns units near
 * the target and records each success. Candidate ids come from the configured summon list and pass
 * through WarDeploymentPolicy and calamity eligibility. They are then put in a seeded order built
 * from both mind ids and the wave number, so the same inputs give the same order. Ordinary units
 * are paid for before they join the world and are refunded if joining fails, while tier-5 calamity
 * ids go to CalamityDeploymentService. Every success is appended to a static log capped at 128
 * facts.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns WAR deployments for a scheduled attempt (target, affiliation, surface spawn, cost)
 * and keeps a bounded log of the resulting deployment facts.
 */
public final class WarDeploymentExecutor {
    /**
     * Upper bound on GROUNDED_FACTS; publishGroundedFact drops the oldest entries once the size
     * goes past this.
     */
    private static final int MAX_FACTS = 128;
    /**
     * Static log shared by every execute call, with the oldest fact at the head and the newest at
     * the tail.
     */
    private static final Deque<DeploymentFact> GROUNDED_FACTS = new ArrayDeque<>();

    private WarDeploymentExecutor() {
    }

    /**
     * Record of one successful spawn; execute always builds it with count 1 and the attempt's game
     * time.
     */
    public record DeploymentFact(
            UUID sourceMindId,
            UUID targetMindId,
            String unitId,
            int count,
            long gameTime
    ) {
    }

    /**
     * For results built by execute, spawnedCount equals the number of facts, because both grow
     * together for each spawned unit.
     */
    public record Result(
            int spawnedCount,
            List<DeploymentFact> facts
    ) {
        public boolean success() {
            return spawnedCount > 0;
        }

        public static Result none() {
            return new Result(0, List.of());
        }
    }

    /**
     * Each guard below returns Result.none() on the first failure, so a partial result exists only
     * once the spawn loop has succeeded at least once.
     */
    public static Result execute(MinecraftServer server, WarDeploymentScheduler.DeploymentAttempt attempt, long now) {
        if (server == null || attempt == null || attempt.campaign() == null) return Result.none();

        UUID sourceMindId = attempt.sourceMindId();
        UUID targetMindId = attempt.targetMindId();
        // A mind cannot deploy against itself.
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId)) return Result.none();

        Entity sourceMind = MindIdentityManager.findMindEntity(server, sourceMindId);
        Entity targetMind = MindIdentityManager.findMindEntity(server, targetMindId);
        if (sourceMind == null || targetMind == null || !sourceMind.isAlive() || !targetMind.isAlive()) return Result.none();
        // Both minds must be in the same server level; that level supplies the chunk checks,
        // environment checks and spawning below.
        if (!(sourceMind.level() instanceof ServerLevel level) || targetMind.level() != level) return Result.none();
        if (!level.hasChunkAt(sourceMind.blockPosition()) || !level.hasChunkAt(targetMind.blockPosition())) return Result.none();
        if (!(targetMind instanceof LivingEntity targetLiving)) return Result.none();

        // Relation data is always read from the overworld's saved data, whichever level the minds
        // are in.
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        MindRelationRecord relation = multi.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT
                || !MindConflictRules.canAttack(sourceMindId, targetMindId, relation.state(), false)) {
            return Result.none();
        }

        HiveWorldData hive = HiveWorldData.get(server.overworld());
        // A negative balance is clamped to 0. This snapshot only feeds the policy tier checks; the
        // spawn loop re-reads the live balance before each ordinary unit.
        int nutrients = Math.max(0, hive.getMindInfectionPoints(sourceMindId));
        if (nutrients <= 0) return Result.none();

        WarTuning tuning = WarTuning.fromConfig();
        // Ids are trimmed, lower-cased, canonicalised, limited to deployable units and
        // de-duplicated before they become candidates.
        List<String> configuredAllowList = configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get());
        Set<String> authoritativeAllowList = Set.copyOf(configuredAllowList);
        List<WarDeploymentPolicy.Candidate> rawCandidates = configuredAllowList.stream()
                .map(unitId -> new WarDeploymentPolicy.Candidate(
                        unitId,
                        isEnvironmentCompatible(level, unitId, targetMind.blockPosition())
                ))
                .toList();
        List<WarDeploymentPolicy.Candidate> legalCandidates = WarDeploymentPolicy.filterCandidates(
                DeploymentPurpose.WAR,
                attempt.campaign(),
                nutrients,
                rawCandidates,
                authoritativeAllowList,
                tuning
        );
        if (legalCandidates.isEmpty()) return Result.none();

        // The cooldown counts as over once now reaches the stored until-time exactly.
        boolean calamityCooldownOver = now >= hive.getCalamityCooldownUntil(sourceMindId);
        // Non-calamity ids pass unchanged; known calamity ids must also satisfy isWarEligible for
        // the campaign phase, nutrient snapshot and cooldown state.
        List<WarDeploymentPolicy.Candidate> policyAllowed = legalCandidates.stream()
                .filter(candidate -> !CalamityDeploymentService.isKnownCalamityId(candidate.unitId())
                        || CalamityDeploymentService.isWarEligible(
                        attempt.campaign().phase(),
                        nutrients,
                        tuning,
                        calamityCooldownOver,
                        true,
                        candidate.environmentCompatible()
                ))
                .toList();
        if (policyAllowed.isEmpty()) return Result.none();

        List<? extends String> overrides = HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get();
        List<WarDeploymentPolicy.Candidate> orderedCandidates = deterministicWeightedOrder(
                policyAllowed,
                sourceMindId,
                targetMindId,
                attempt,
                now,
                tuning,
                overrides
        );

        // A zero batch returns at once; a negative size skips the loop and ends with spawned 0,
        // which also gives none.
        int count = WarDeploymentScheduler.batchSize(attempt);
        if (count == 0) return Result.none();

        List<DeploymentFact> facts = new ArrayList<>();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Round-robin over the ordered list: with three candidates and a batch of 5, indexes
            // 0, 1, 2, 0, 1 are used.
            WarDeploymentPolicy.Candidate candidate = orderedCandidates.get(i % orderedCandidates.size());
            String unitId = candidate.unitId();
            // Tier-5 calamities skip the cost and placement path below. A failed calamity deploy
            // moves on to the next index without ending the batch, and its cost comes from the
            // calamity result.
            if (WarUnitTierCatalog.tierFor(unitId, tuning) == WarMilitaryTier.TIER_5
                    && CalamityDeploymentService.isKnownCalamityId(unitId)) {
                CalamityDeploymentService.Runtime.Result calamityResult = CalamityDeploymentService.Runtime.deploy(
                        DeploymentPurpose.WAR,
                        level,
                        null,
                        sourceMindId,
                        sourceMind,
                        targetLiving,
                        unitId,
                        targetMind.position(),
                        false,
                        attempt.campaign().phase(),
                        tuning
                );
                if (calamityResult.success()) {
                    spawned++;
                    DeploymentFact fact = new DeploymentFact(sourceMindId, targetMindId, unitId, 1, now);
                    facts.add(fact);
                    publishGroundedFact(fact);
                    MindWarAchievementManager.onWarDeploymentSucceeded(
                            level,
                            attempt.campaign(),
                            sourceMindId,
                            targetMindId,
                            calamityResult.cost(),
                            1,
                            now
                    );
                }
                continue;
            }

            int cost = UnitNutrientCostService.cost(unitId);
            // Break, not continue: once a unit is unaffordable or has a non-positive cost, the
            // rest of the batch is abandoned, even cheaper units later in the order.
            if (cost <= 0 || hive.getMindInfectionPoints(sourceMindId) < cost) break;

            Mob unit = createUnit(level, unitId);
            if (unit == null) continue;
            // The loop index also selects the lateral slot, so each index gets a different offset
            // even when the same unit id repeats.
            Vec3 deploymentPos = deploymentPosition(level, sourceMind, targetMind, i);
            if (deploymentPos == null) {
                unit.discard();
                continue;
            }
            unit.moveTo(deploymentPos.x, deploymentPos.y, deploymentPos.z, targetMind.getYRot(), 0.0F);
            // Points are deducted before the unit joins the world; if deduction fails, the unit is
            // discarded and the batch ends.
            if (!hive.tryDeductMindInfectionPoints(sourceMindId, cost)) {
                unit.discard();
                break;
            }

            // Affiliation and target are set before addFreshEntity so the unit enters the world
            // already configured.
            MindAffiliationManager.markDeployed(unit, sourceMindId);
            unit.setTarget(targetLiving);
            if (!level.addFreshEntity(unit)) {
                // Refunds the cost by writing back the current balance plus cost when the level
                // rejects the entity.
                hive.setMindInfectionPoints(sourceMindId, hive.getMindInfectionPoints(sourceMindId) + cost);
                unit.discard();
                continue;
            }
            spawned++;
            DeploymentFact fact = new DeploymentFact(sourceMindId, targetMindId, unitId, 1, now);
            facts.add(fact);
            publishGroundedFact(fact);
            MindWarAchievementManager.onWarDeploymentSucceeded(
                    level,
                    attempt.campaign(),
                    sourceMindId,
                    targetMindId,
                    cost,
                    1,
                    now
            );
        }
        // A batch with no successes returns the shared none() instance rather than an empty
        // result.
        return spawned == 0 ? Result.none() : new Result(spawned, List.copyOf(facts));
    }

    /**
     * Null or empty input gives an empty list. distinct keeps the first occurrence, so configured
     * order is preserved after canonicalisation.
     */
    static List<String> configuredWarUnitIds(List<? extends String> configuredAllowList) {
        if (configuredAllowList == null || configuredAllowList.isEmpty()) {
            return List.of();
        }
        return configuredAllowList.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .map(SporeUnitCatalog::canonicalizeId)
                .filter(SporeUnitCatalog::isDeployableUnit)
                .distinct()
                .toList();
    }

    private static boolean isEnvironmentCompatible(
            ServerLevel level,
            String unitId,
            BlockPos targetPos
    ) {
        // Compatibility here means only that the target chunk is loaded and the id names a
        // registered entity type; the surroundings are not inspected.
        if (level == null || targetPos == null || !level.hasChunkAt(targetPos)) return false;
        ResourceLocation entityId = ResourceLocation.tryParse(unitId);
        return entityId != null && BuiltInRegistries.ENTITY_TYPE.containsKey(entityId);
    }

    /**
     * Returns null when the id is not deployable, is not registered or does not create a Mob. A
     * non-null result is not yet in the world, so the caller must add or discard it.
     */
    private static Mob createUnit(ServerLevel level, String unitId) {
        if (!SporeUnitCatalog.isDeployableUnit(unitId)) return null;
        ResourceLocation entityId = ResourceLocation.tryParse(unitId);
        if (entityId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        Entity entity = type.create(level);
        return entity instanceof Mob mob ? mob : null;
    }

    /**
     * Places units 10 blocks back from the target along the source-to-target direction,
     * alternating sides: index 0 is offset +2, 1 is -2, 2 is +4, 3 is -4 along the horizontal
     * perpendicular. Y comes from the heightmap, and null means an unloaded chunk.
     */
    private static Vec3 deploymentPosition(
            ServerLevel level,
            Entity sourceMind,
            Entity targetMind,
            int index
    ) {
        Vec3 sourceToTarget = targetMind.position().subtract(sourceMind.position());
        // When both minds stand at almost the same point, the direction falls back to +X to avoid
        // normalising a zero vector.
        Vec3 direction = sourceToTarget.lengthSqr() < 1.0E-6
                ? new Vec3(1.0, 0.0, 0.0)
                : sourceToTarget.normalize();
        double lateralSign = (index & 1) == 0 ? 1.0 : -1.0;
        double lateralDistance = 2.0D + (index / 2) * 2.0D;
        // (-z, 0, x) is the direction turned a quarter-turn in the horizontal plane, so the offset
        // is sideways to the approach line.
        Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x).scale(lateralSign * lateralDistance);
        Vec3 candidate = targetMind.position().subtract(direction.scale(10.0)).add(lateral);
        BlockPos column = BlockPos.containing(candidate);
        if (!level.hasChunkAt(column)) {
            return null;
        }
        // The candidate's own y is discarded; spawn height is one block above the column's
        // motion-blocking, leaf-ignoring heightmap value.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        BlockPos spawnPos = new BlockPos(column.getX(), surfaceY + 1, column.getZ());
        if (!level.hasChunkAt(spawnPos)) {
            return null;
        }
        // Centres the unit on the block's x and z at its bottom face.
        return Vec3.atBottomCenterOf(spawnPos);
    }

    private static List<WarDeploymentPolicy.Candidate> deterministicWeightedOrder(
            List<WarDeploymentPolicy.Candidate> candidates,
            UUID sourceMindId,
            UUID targetMindId,
            WarDeploymentScheduler.DeploymentAttempt attempt,
            long now,
            WarTuning tuning,
            List<? extends String> overrides
    ) {
        long wave = WarDeploymentScheduler.waveNumber(attempt, now);
        // Folds both UUIDs, with the target halves rotated, and the wave number into one seed, so
        // the order changes per wave and per pair of minds.
        long seed = sourceMindId.getMostSignificantBits()
                ^ sourceMindId.getLeastSignificantBits()
                ^ Long.rotateLeft(targetMindId.getMostSignificantBits(), 13)
                ^ Long.rotateLeft(targetMindId.getLeastSignificantBits(), 29)
                ^ wave;

        List<WarDeploymentPolicy.Candidate> ordered = new ArrayList<>(candidates);
        // Smaller keys come first; equal keys are broken by unitId so the sort is fully
        // deterministic.
        ordered.sort(Comparator
                .comparingLong((WarDeploymentPolicy.Candidate candidate) ->
                        weightedKey(candidate, seed, tuning, overrides))
                .thenComparing(WarDeploymentPolicy.Candidate::unitId));
        return ordered;
    }

    /**
     * Hashes the unit id with the seed into a non-negative 63-bit value and divides it by the
     * role-and-tier selection weight. A higher weight shrinks the key and tends to move the unit
     * earlier, so weight 2 halves the expected key compared with weight 1.
     */
    private static long weightedKey(
            WarDeploymentPolicy.Candidate candidate,
            long seed,
            WarTuning tuning,
            List<? extends String> overrides
    ) {
        var effectiveRole = UnitTacticalRoleResolver.effectiveRole(candidate.unitId(), overrides);
        var builtInRole = SporeUnitCatalog.builtInTacticalRoleFor(candidate.unitId());
        var tier = WarUnitTierCatalog.tierFor(candidate.unitId(), tuning);
        int weight = WarTacticalRolePolicy.selectionWeight(effectiveRole, builtInRole, tier);
        // The int hash is widened to long before the multiply; the shift-xor-multiply rounds that
        // follow spread its bits across the whole long.
        long mixed = seed ^ (candidate.unitId().hashCode() * -7046029254386353131L);
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        // Clears the sign bit so the key is non-negative before division.
        long positive = mixed & Long.MAX_VALUE;
        return positive / weight;
    }

    /**
     * Appends at the tail and trims from the head, so the log keeps the most recent MAX_FACTS
     * facts.
     */
    private static void publishGroundedFact(DeploymentFact fact) {
        if (fact == null) return;
        GROUNDED_FACTS.addLast(fact);
        while (GROUNDED_FACTS.size() > MAX_FACTS) {
            GROUNDED_FACTS.removeFirst();
        }
    }

    /**
     * Returns an immutable snapshot; later publishes do not change it.
     */
    public static List<DeploymentFact> groundedFacts() {
        return List.copyOf(GROUNDED_FACTS);
    }

    /**
     * Package-level reset of the shared log.
     */
    static void clearFacts() {
        GROUNDED_FACTS.clear();
    }
}
