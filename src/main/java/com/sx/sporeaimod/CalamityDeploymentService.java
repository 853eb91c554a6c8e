/*
 * Deploys large "calamity" mobs for two callers, a player's personal request and a hive-war
 * military step, through one shared `deploy` path. `deploy` validates inputs and the entity id. It
 * checks the per-mind cooldown and the deep-water rule, and looks for a reusable idle mob near the
 * source anchor. It then deducts a cost from the mind's points in the overworld `HiveWorldData`,
 * and picks a spawn position, spawning or moving the mob. Finally it marks affiliation, starts the
 * cooldown and plays effects. Any failure after the deduction restores the points before returning
 * `Result.none()`. Cooldown and points are keyed by the source mind's UUID and are shared by both
 * purposes.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unified calamity deployment service for both personal play and hive war.
 *
 * <p>Both callers go through this single path: validate entity, check cooldown,
 * deduct nutrients, find/spawn the entity, register affiliation, apply effects.
 * Both modes reuse a nearby idle calamity first; in war mode only unaffiliated
 * ones or those belonging to the deploying mind are reused.</p>
 */
public final class CalamityDeploymentService {

    /**
     * Lower-case namespaced ids; lookups against it normalize the input the same way.
     */
    private static final Set<String> KNOWN_CALAMITY_IDS = Set.of(
            "spore:sieger", "spore:howitzer",
            "spore:stahl", "spore:hohlfresser", "spore:gazenbreacher",
            "spore:kraken", "spore:grakensenker",
            "spore:leviathan", "spore:hindenburg",
            "spore:verfall", "spore:verfalldrache");

    private CalamityDeploymentService() {}

    /**
     * Null or blank ids are rejected; otherwise the id is trimmed and lower-cased, so "
     * Spore:Sieger " matches.
     */
    public static boolean isKnownCalamityId(String unitId) {
        if (unitId == null || unitId.isBlank()) return false;
        return KNOWN_CALAMITY_IDS.contains(unitId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Pure predicate: the phase must be CALAMITY and war calamities must be enabled in tuning. The
     * fifth military nutrient threshold is used, or 400 when fewer than five are configured.
     * Negative nutrients or thresholds are clamped to 0 before comparing. For example, 350
     * nutrients with thresholds [50,100,200,300,400] fails, and 400 passes.
     */
    public static boolean isWarEligible(WarPhase phase, int sourceNutrients,
                                         WarTuning tuning, boolean cooldownReady,
                                         boolean entityValid, boolean environmentValid) {
        if (phase != WarPhase.CALAMITY || tuning == null || !tuning.warCalamitiesEnabled()) return false;
        List<Integer> thresholds = tuning.militaryNutrientThresholds();
        int calamityThreshold = thresholds.size() >= 5 ? thresholds.get(4) : 400;
        return Math.max(0, sourceNutrients) >= Math.max(0, calamityThreshold)
                && cooldownReady
                && entityValid
                && environmentValid;
    }

    /**
     * Holds the server-side deployment logic; search radii are in blocks.
     */
    public static final class Runtime {

        private static final int EXISTING_SEARCH_RADIUS = 100;
        private static final int DEEP_WATER_SEARCH_RADIUS = 128;

        private Runtime() {}

        /**
         * Writes back the absolute point value read before the deduction, rather than adding the
         * cost back.
         */
        private static void rollbackPersonalDeployment(HiveWorldData hive,
                                                       UUID sourceMindId,
                                                       int mindPointsBefore) {
            if (hive == null || sourceMindId == null) return;
            hive.setMindInfectionPoints(sourceMindId, mindPointsBefore);
        }

        /**
         * Deploy a calamity for the given purpose.
         *
         * @param purpose PERSONAL (player intent) or WAR (military term)
         * @param level server level
         * @param personalPlayer player (required for PERSONAL)
         * @param sourceMindId the deploying mind's UUID (player UUID for personal)
         * @param sourceMind the deploying mind entity (required for WAR)
         * @param warTarget the war target (required for WAR, used as combat target)
         * @param calamityId entity type id like "spore:sieger"
         * @param targetContext position near the target; null = player position for PERSONAL, war target position for WAR
         * @param allowOverdraft overdraft flag (not consulted by the deduction)
         * @param warPhase current war phase (WAR mode only)
         * @param warTuning war tuning (WAR mode only)
         */
        public static Result deploy(DeploymentPurpose purpose,
                                    ServerLevel level,
                                    ServerPlayer personalPlayer,
                                    UUID sourceMindId,
                                    Entity sourceMind,
                                    LivingEntity warTarget,
                                    String calamityId,
                                    Vec3 targetContext,
                                    boolean allowOverdraft,
                                    WarPhase warPhase,
                                    WarTuning warTuning) {
            // Purpose-specific inputs are checked first: personal needs the player, and war needs
            // both the deploying entity and a target. Later steps dereference these without
            // further null checks.
            if (purpose == null || level == null || sourceMindId == null) return Result.none();
            if (purpose != DeploymentPurpose.PERSONAL && purpose != DeploymentPurpose.WAR) return Result.none();
            if (purpose == DeploymentPurpose.PERSONAL && personalPlayer == null) return Result.none();
            if (purpose == DeploymentPurpose.WAR && (sourceMind == null || warTarget == null)) return Result.none();

            // The id is normalized, then parsed; an unparsable id or one missing from the entity
            // registry stops here, before any cost or cooldown is touched.
            String cleanId = normalizeCalamityId(calamityId);
            ResourceLocation entityLoc = ResourceLocation.tryParse(cleanId);
            boolean entityValid = entityLoc != null && BuiltInRegistries.ENTITY_TYPE.containsKey(entityLoc);
            if (!entityValid) {
                personalFailure(personalPlayer, "§8[系统] 心智试图召唤未知的灾厄生物（" + cleanId + "），操作失败。");
                return Result.none();
            }

            // State always comes from the overworld's data, whichever dimension the deployment
            // happens in.
            HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
            long now = level.getGameTime();
            // Cooldown is stored as an absolute game-time tick; ready once the current tick
            // reaches it.
            boolean cooldownReady = now >= hive.getCalamityCooldownUntil(sourceMindId);
            // The context falls back to the player's position (personal) or the war target's
            // position (war).
            Vec3 context = targetContext != null ? targetContext
                    : (purpose == DeploymentPurpose.PERSONAL ? personalPlayer.position() : warTarget.position());
            // The deep-water search runs only when the config requires it and the unit is aquatic.
            // Its result is reused as the war spawn point, so the search is not repeated there.
            Vec3 precheckedDeepWater = requiresDeepWater() && isWaterCalamity(entityLoc)
                    ? findNearestDeepWater(level, context, DEEP_WATER_SEARCH_RADIUS) : null;
            boolean environmentValid = !requiresDeepWater()
                    || !isWaterCalamity(entityLoc)
                    || precheckedDeepWater != null;

            // War mode folds cooldown, cost threshold and environment into `isWarEligible` and
            // fails silently. Personal mode checks them one by one and messages the player about
            // water.
            if (purpose == DeploymentPurpose.WAR) {
                int sourceNutrients = Math.max(0, hive.getMindInfectionPoints(sourceMindId));
                if (!CalamityDeploymentService.isWarEligible(
                        warPhase,
                        sourceNutrients,
                        warTuning,
                        cooldownReady,
                        entityValid,
                        environmentValid)) {
                    return Result.none();
                }
            } else {
                if (!cooldownReady) return Result.none();
                if (!environmentValid) {
                    personalFailure(personalPlayer, "§8[系统] " + SporeEntityCatalog.getLocalizedName(cleanId)
                            + " 只能在附近足够深的水域中召唤。请前往海洋、深湖或水下洞穴后再试。 ");
                    return Result.none();
                }
            }

            // Calculate sourceAnchor and cost
            Vec3 sourceAnchor = purpose == DeploymentPurpose.PERSONAL
                    ? HiveBrain.INSTANCE.getHiveOrigin(personalPlayer)
                    : sourceMind.position();
            // Personal distance is player-to-hive-origin; war distance is mind-to-context. This
            // distance drives the cost penalty below.
            double distanceToContext = purpose == DeploymentPurpose.PERSONAL
                    ? personalPlayer.position().distanceTo(sourceAnchor)
                    : sourceAnchor.distanceTo(context);

            // Check for existing free calamity nearby before deducting cost
            AABB searchBox = new AABB(
                    sourceAnchor.x - EXISTING_SEARCH_RADIUS, sourceAnchor.y - EXISTING_SEARCH_RADIUS, sourceAnchor.z - EXISTING_SEARCH_RADIUS,
                    sourceAnchor.x + EXISTING_SEARCH_RADIUS, sourceAnchor.y + EXISTING_SEARCH_RADIUS, sourceAnchor.z + EXISTING_SEARCH_RADIUS);
            // Candidates must be the same entity type, have no current target and not carry the
            // spore_helper tag. In war mode they must also be unaffiliated or already affiliated
            // with this mind. The search box is a 200-block cube centred on the source anchor, and
            // the first match in list order is reused.
            List<Mob> existing = level.getEntitiesOfClass(Mob.class, searchBox, candidate -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
                if (id == null || !id.equals(entityLoc)
                        || candidate.getTarget() != null
                        || candidate.getTags().contains("spore_helper")) return false;
                if (purpose != DeploymentPurpose.WAR) return true;
                UUID affiliation = MindAffiliationManager.getAffiliatedMindId(candidate);
                return affiliation == null || sourceMindId.equals(affiliation);
            });
            Mob calamityToUse = existing.isEmpty() ? null : existing.get(0);

            // Example: distance 95 and unit cost 120 give (int)9.5 = 9 times max(1, 12) = 108.
            // Reusing a mob costs max(10, 108) = 108; a fresh spawn costs base + 120 + 108. The
            // cast truncates before the multiply.
            int unitCost = UnitNutrientCostService.cost(cleanId);
            int featureBaseCost = Math.max(0, HiveConfig.COST_CALAMITY_BASE.get());
            int distancePenalty = (int) (distanceToContext / 10.0) * Math.max(1, unitCost / 10);
            int totalCost = calamityToUse != null
                    ? Math.max(10, distancePenalty)
                    : featureBaseCost + unitCost + distancePenalty;

            // Personal points are snapshotted before the deduction so every later failure can
            // restore them exactly.
            int personalMindPointsBefore = purpose == DeploymentPurpose.PERSONAL
                    ? hive.getMindInfectionPoints(sourceMindId) : 0;
            // Cost is taken before spawning; each failure path after this must roll back or
            // refund.
            if (!deduct(purpose, hive, personalPlayer, sourceMindId, totalCost, allowOverdraft)) {
                personalFailure(personalPlayer, "§8[系统] 养分严重不足（需要 " + totalCost + "），无法降下灾厄生物 "
                        + SporeEntityCatalog.getLocalizedName(cleanId) + "。");
                return Result.none();
            }

            // Spawn position
            Vec3 spawnPos;
            // A reused personal calamity is placed at a guard point relative to its current
            // position. A new one goes in front of the player or into deep water. War units go
            // near the target.
            if (purpose == DeploymentPurpose.PERSONAL) {
                double guardDistance = HiveConfig.CALAMITY_GUARD_DISTANCE.get();
                spawnPos = calamityToUse != null
                        ? personalGuardPosition(level, personalPlayer, calamityToUse, guardDistance)
                        : personalSpawnPosition(level, personalPlayer, entityLoc, guardDistance);
            } else {
                spawnPos = warSpawnPosition(level, sourceMind, context, entityLoc, precheckedDeepWater);
            }
            // A null position comes from a failed deep-water search or an unloaded chunk. The
            // points are returned before the message.
            if (spawnPos == null) {
                if (purpose == DeploymentPurpose.PERSONAL) {
                    rollbackPersonalDeployment(hive, sourceMindId, personalMindPointsBefore);
                } else {
                    refundWar(hive, sourceMindId, totalCost);
                }
                personalFailure(personalPlayer, "§8[系统] 未找到可容纳 "
                        + SporeEntityCatalog.getLocalizedName(cleanId)
                        + " 的深水区域，召唤已取消。 ");
                return Result.none();
            }

            // Get or create calamity entity
            Mob deployed = calamityToUse;
            boolean created = false;
            // A new mob is only created here; it is not yet in the world, so it can be discarded
            // if something fails.
            if (deployed == null) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityLoc);
                Entity spawned = type == null ? null : type.create(level);
                // Also covers types whose instances are not `Mob`, which cannot hold a target.
                if (!(spawned instanceof Mob mob)) {
                    if (purpose == DeploymentPurpose.PERSONAL) {
                        rollbackPersonalDeployment(hive, sourceMindId, personalMindPointsBefore);
                    } else {
                        refundWar(hive, sourceMindId, totalCost);
                    }
                    personalFailure(personalPlayer, "§8[系统] 无法实例化灾厄生物实体。");
                    return Result.none();
                }
                deployed = mob;
                created = true;
            }

            // Move to spawn position
            if (purpose == DeploymentPurpose.PERSONAL && calamityToUse != null) {
                // An existing mob keeps its rotation; new mobs and war reuses get a yaw. Personal
                // units face back toward the player (player yaw + 180), and war units take the
                // target's yaw.
                deployed.teleportTo(spawnPos.x, spawnPos.y, spawnPos.z);
            } else {
                deployed.moveTo(spawnPos.x, spawnPos.y, spawnPos.z,
                        purpose == DeploymentPurpose.PERSONAL ? personalPlayer.getYRot() + 180.0F : warTarget.getYRot(),
                        0.0F);
            }

            // Register affiliation
            if (purpose == DeploymentPurpose.PERSONAL) {
                // Personal units are tagged as the player's helper. War units get the mind's
                // affiliation and are aimed at the target at once, so they no longer pass the idle
                // filter for reuse.
                MindIdentityManager.markHelper(deployed, personalPlayer);
            } else {
                MindAffiliationManager.markDeployed(deployed, sourceMindId);
                deployed.setTarget(warTarget);
            }

            // Only newly created mobs are added; reused ones are already in the level. If adding
            // fails, points are returned and the unattached entity is discarded.
            if (created && !level.addFreshEntity(deployed)) {
                if (purpose == DeploymentPurpose.PERSONAL) {
                    rollbackPersonalDeployment(hive, sourceMindId, personalMindPointsBefore);
                } else {
                    refundWar(hive, sourceMindId, totalCost);
                }
                deployed.discard();
                return Result.none();
            }

            // The cooldown starts only after a successful deployment; every earlier return leaves
            // it untouched.
            startCooldown(hive, sourceMindId, now);
            spawnCalamityEffects(level, spawnPos);

            if (purpose == DeploymentPurpose.PERSONAL) {
                String calamityName = SporeEntityCatalog.getLocalizedName(cleanId);
                if (created) {
                    personalPlayer.displayClientMessage(
                            Component.literal("§8[系统] 灾厄召唤完成：" + calamityName + " 已降临。")
                                    .withStyle(ChatFormatting.ITALIC), true);
                } else {
                    personalPlayer.displayClientMessage(
                            Component.literal("§8[系统] 灾厄调度完成：附近已有的 "
                                    + calamityName + " 已转移至此。")
                                    .withStyle(ChatFormatting.ITALIC), true);
                }
            }
            // The cost reported is what was deducted, including the smaller reuse cost.
            return new Result(true, deployed, cleanId, totalCost);
        }

        // ── Shared helpers ───────────────────────────────────

        private static boolean deduct(DeploymentPurpose purpose,
                                       HiveWorldData hive,
                                       ServerPlayer personalPlayer,
                                       UUID sourceMindId,
                                       int amount,
                                       boolean allowOverdraft) {
            // Zero or negative amounts succeed without touching the store; otherwise the store
            // decides whether enough points exist.
            if (amount <= 0) return true;
            return hive.tryDeductMindInfectionPoints(sourceMindId, amount);
        }

        private static void refundWar(HiveWorldData hive, UUID sourceMindId, int amount) {
            if (hive == null || sourceMindId == null || amount <= 0) return;
            // Adds the amount onto the current value, unlike the personal rollback, which restores
            // a snapshot.
            hive.setMindInfectionPoints(sourceMindId, hive.getMindInfectionPoints(sourceMindId) + amount);
        }

        private static void startCooldown(HiveWorldData hive, UUID sourceMindId, long now) {
            // Minutes converted to ticks at 20 ticks per second; for example, 5 minutes gives 6000
            // ticks past now.
            long cooldownTicks = HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
            hive.setCalamityCooldownUntil(sourceMindId, now + cooldownTicks);
        }

        private static String normalizeCalamityId(String calamityId) {
            // A null id is matched as empty. A few affirmative or generic words map to the default
            // sieger unit, and an id without a namespace gets "spore:" prepended.
            String cleanId = SporeEntityCatalog.fuzzyMatchId(calamityId == null ? "" : calamityId);
            if (cleanId.equals("true") || cleanId.equals("yes") || cleanId.equals("calamity") || cleanId.contains("灾厄")) {
                cleanId = "spore:sieger";
            }
            if (!cleanId.contains(":")) cleanId = "spore:" + cleanId;
            return cleanId;
        }

        private static boolean requiresDeepWater() {
            // Null-checked, so a config value that is not built reads as "not required".
            return HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES != null
                    && HiveConfig.REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES.get();
        }

        private static boolean isWaterCalamity(ResourceLocation id) {
            if (id == null || !"spore".equals(id.getNamespace())) return false;
            return switch (id.getPath()) {
                // Only these four spore paths count as aquatic; other namespaces never do.
                case "kraken", "leviathan", "gazenbreacher", "grakensenker" -> true;
                default -> false;
            };
        }

        // Personal spawn position (in the look direction, or nearest deep water for aquatic units)
        private static Vec3 personalSpawnPosition(ServerLevel level, ServerPlayer player,
                ResourceLocation calamityId, double distance) {
            // Aquatic units under the deep-water rule ignore look direction and search around the
            // player's position.
            if (requiresDeepWater() && isWaterCalamity(calamityId)) {
                return findNearestDeepWater(level, player.position(), DEEP_WATER_SEARCH_RADIUS);
            }
            Vec3 look = player.getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
            // When looking nearly straight up or down, the flattened look vector is too short to
            // normalize, so +Z is used instead.
            if (horizontal.lengthSqr() < 0.01D) horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            horizontal = horizontal.normalize();
            double x = player.getX() + horizontal.x * distance;
            double z = player.getZ() + horizontal.z * distance;
            String path = calamityId.getPath();
            // These two types spawn 8 blocks above the player; the rest go to the surface height
            // of the target column.
            double y = path.equals("hindenburg") || path.equals("verfall")
                    ? player.getY() + 8.0D
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            return new Vec3(x, y, z);
        }

        // Personal guard position (toward the existing calamity, or behind the player's look direction)
        private static Vec3 personalGuardPosition(ServerLevel level, ServerPlayer player,
                Mob calamity, double distance) {
            // Direction runs from the player toward the existing calamity. The calamity is pulled
            // in to guard distance on that side instead of crossing over the player.
            Vec3 relative = calamity.position().subtract(player.position());
            Vec3 horizontal = new Vec3(relative.x, 0.0D, relative.z);
            // If the calamity is nearly on top of the player horizontally, the point is placed
            // behind the player's look direction instead.
            if (horizontal.lengthSqr() < 0.01D) {
                Vec3 look = player.getLookAngle();
                horizontal = new Vec3(-look.x, 0.0D, -look.z);
            }
            horizontal = horizontal.normalize();
            double x = player.getX() + horizontal.x * distance;
            double z = player.getZ() + horizontal.z * distance;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(calamity.getType());
            String path = id == null ? "" : id.getPath();
            if (requiresDeepWater() && isWaterCalamity(id)) {
                // A tighter 64-block radius is used, centred on the guard point at the calamity's
                // current height.
                return findNearestDeepWater(level, new Vec3(x, calamity.getY(), z), 64);
            }
            // Airborne types keep their current height if it is higher than player height + 8.
            double y = path.equals("hindenburg") || path.equals("verfall")
                    ? Math.max(calamity.getY(), player.getY() + 8.0D)
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            return new Vec3(x, y, z);
        }

        // War spawn position (12 blocks short of the target along the mind's approach; prechecked deep water for aquatic units)
        private static Vec3 warSpawnPosition(ServerLevel level, Entity sourceMind,
                Vec3 target, ResourceLocation calamityId, Vec3 knownDeepWater) {
            // For aquatic units under the rule this returns the precheck result; eligibility
            // already required it to be non-null.
            if (requiresDeepWater() && isWaterCalamity(calamityId)) return knownDeepWater;
            Vec3 delta = target.subtract(sourceMind.position());
            // If the mind stands on the target, +X is used so normalize never divides by zero; the
            // anchor then lies 12 blocks back toward the mind.
            Vec3 direction = delta.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : delta.normalize();
            Vec3 anchor = target.subtract(direction.scale(12.0D));
            BlockPos approximate = BlockPos.containing(anchor);
            // Unloaded chunks yield null instead of forcing a load; the caller treats null as a
            // failed deployment.
            if (!level.hasChunkAt(approximate)) return null;
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    approximate.getX(), approximate.getZ());
            BlockPos spawn = new BlockPos(approximate.getX(), surfaceY + 1, approximate.getZ());
            return level.hasChunkAt(spawn) ? Vec3.atBottomCenterOf(spawn) : null;
        }

        private static Vec3 findNearestDeepWater(ServerLevel level, Vec3 center, int radius) {
            BlockPos base = BlockPos.containing(center);
            // Rings every 4 blocks outward, with max(8, 2r) points per ring (radius 128 gives 256
            // points). Each column is scanned top-down from 24 above to 32 below the centre,
            // clamped to the build limits. The first hit is returned, so nearer rings and higher
            // water win.
            for (int currentRadius = 0; currentRadius <= radius; currentRadius += 4) {
                int samples = currentRadius == 0 ? 1 : Math.max(8, currentRadius * 2);
                for (int sample = 0; sample < samples; sample++) {
                    double angle = Math.PI * 2.0D * sample / samples;
                    int x = base.getX() + (int) Math.round(Math.cos(angle) * currentRadius);
                    int z = base.getZ() + (int) Math.round(Math.sin(angle) * currentRadius);
                    for (int y = Math.min(level.getMaxBuildHeight() - 3, base.getY() + 24);
                         y >= Math.max(level.getMinBuildHeight() + 2, base.getY() - 32); y--) {
                        BlockPos water = new BlockPos(x, y, z);
                        if (isDeepWaterColumn(level, water)) {
                            return new Vec3(x + 0.5D, y, z + 0.5D);
                        }
                    }
                }
            }
            return null;
        }

        private static boolean isDeepWaterColumn(ServerLevel level, BlockPos pos) {
            // Needs water in the four stacked blocks from two below to one above the position.
            return level.getFluidState(pos).is(FluidTags.WATER)
                    && level.getFluidState(pos.above()).is(FluidTags.WATER)
                    && level.getFluidState(pos.below()).is(FluidTags.WATER)
                    && level.getFluidState(pos.below(2)).is(FluidTags.WATER);
        }

        private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
            // Visual-only lightning marks the spot; it is added as a separate entity and does not
            // harm or ignite anything.
            LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
            if (lightning != null) {
                lightning.moveTo(pos);
                lightning.setVisualOnly(true);
                level.addFreshEntity(lightning);
            }
            // A null player means every nearby player hears the sounds, including the one who
            // triggered the deployment; the low pitch of 0.5 deepens them.
            level.playSound(null, BlockPos.containing(pos),
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 0.5F);
            level.playSound(null, BlockPos.containing(pos),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, 0.5F);
        }

        private static void personalFailure(ServerPlayer player, String message) {
            // War deployments pass a null player, so their failures produce no message.
            if (player != null) HivemindAIController.sendSystemFailure(player, message);
        }

        // ── Result record ────────────────────────────────────

        public record Result(boolean success, Mob unit, String unitId, int cost) {
            /**
             * The shared failure value: not successful, no unit, empty id, zero cost.
             */
            public static Result none() { return new Result(false, null, "", 0); }
        }
    }
}
