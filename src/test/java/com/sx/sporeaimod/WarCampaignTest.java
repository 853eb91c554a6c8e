package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.StandInHost;

class WarCampaignTest {
    static final UUID A = new UUID(1L, 1L);
    static final UUID B = new UUID(2L, 2L);
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    HiveWorldData hive;
    MultiMindWorldData multi;
    Mob coreB;

    @BeforeEach
    void twoMindsInConflict() {
        host = StandInHost.boot(dir);
        HiveConfig.AUTO_CREATE_PROTO.set(false);
        host.startServer();
        level = host.overworld();
        hive = HiveWorldData.get(level);
        multi = MultiMindWorldData.get(level);
        core(A, 0);
        coreB = core(B, 30);
        for (int i = 0; i < 2; i++) {
            multi.applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.CORE_DESTROYED, A, B, null, 0L),
                    MindConflictTuning.fromConfig());
        }
        hive.setMindInfectionPoints(A, 2000);
        WarDeploymentExecutor.clearFacts();
    }

    @AfterEach
    void close() {
        host.close();
    }

    private Mob core(UUID id, int x) {
        Mob proto = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", "proto")).create(level);
        proto.moveTo(x + 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        MindIdentityManager.setMindId(proto, id);
        level.addFreshEntity(proto);
        hive.registerMind(id, proto);
        return proto;
    }

    private List<String> units(UUID mind) {
        List<String> ids = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (!MindIdentityManager.isMindEntity(e) && mind.equals(MindAffiliationManager.getAffiliatedMindId(e))) {
                ids.add(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
                assertSame(coreB, ((Mob) e).getTarget());
                assertTrue(e.distanceTo(coreB) < 16.0F);
            }
        }
        return ids;
    }

    private WarCampaignRecord campaign() {
        return multi.getWarCampaigns().stream().findFirst().orElse(null);
    }

    private WarDeploymentExecutor.Result execute() {
        return WarDeploymentExecutor.execute(host.server(),
                new WarDeploymentScheduler.DeploymentAttempt(A, B, campaign()), level.getGameTime());
    }

    @Test
    void campaignStartsWithConflictAdvancesAndEndsWithIt() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of());
        MultiMindConfig.WAR_PHASE_MINUTES.set(1);
        host.tick(40);
        assertEquals(WarPhase.SKIRMISH, campaign().phase());
        host.tick(2 * 1200);
        assertEquals(WarPhase.ASSAULT, campaign().phase());
        // Five quiet minutes turn the conflict into a truce.
        host.tick(5 * 1200);
        assertEquals(MindRelationState.TRUCE, multi.getRelation(A, B).state());
        assertNull(campaign());
    }

    @Test
    void campaignEndsWhenAMindDies() {
        host.tick(40);
        assertNotNull(campaign());
        coreB.kill();
        assertNull(campaign());
        host.tick(40);
        assertNull(campaign());
    }

    @Test
    void waveDeploysAllowedUnitsPaidByTheSourceAndRefundsFailedSpawns() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:inf_human", "spore:knight", "spore:no_such_unit"));
        ServerPlayer player = host.addPlayer("Alex");
        hive.setAffection(A, player.getUUID(), 50.0D);
        hive.setMindInfectionPoints(B, HiveConfig.COST_TIER_1.get());
        host.tick(40);
        for (String id : List.of("war_campaign_started", "war_deployment")) {
            assertTrue(player.getAdvancements().getOrStartProgress(host.server().getAdvancements()
                    .get(ResourceLocation.fromNamespaceAndPath("spore_ai", id))).isDone());
        }
        // SKIRMISH sends two units; the tier 3 knight and the unknown id stay home; B pays for one back.
        assertEquals(List.of("spore:inf_human", "spore:inf_human"), units(A));
        assertEquals(0, hive.getMindInfectionPoints(B));
        int left = 2000 - 2 * HiveConfig.COST_TIER_1.get();
        assertEquals(left, hive.getMindInfectionPoints(A));
        assertEquals(3, WarDeploymentExecutor.groundedFacts().size());
        assertEquals(B, WarDeploymentExecutor.groundedFacts().get(0).targetMindId());
        assertEquals(A, WarDeploymentExecutor.groundedFacts().get(2).targetMindId());

        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> e.setCanceled(true));
        host.tick(600);
        assertEquals(left, hive.getMindInfectionPoints(A));
        assertEquals(3, WarDeploymentExecutor.groundedFacts().size());
    }

    @Test
    void calamityPhaseDeploysACalamityOncePerCooldownAndAquaticOnesInDeepWater() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:sieger", "spore:kraken"));
        MultiMindConfig.WAR_PHASE_MINUTES.set(1);
        // The wave after 4 minutes is the first in CALAMITY: with no deep water only the sieger lands.
        host.tick(4 * 1200 + 40);
        assertEquals(WarPhase.CALAMITY, campaign().phase());
        assertEquals(List.of("spore:sieger"), units(A));
        host.tick(600);
        assertEquals(List.of("spore:sieger"), units(A));

        hive.setCalamityCooldownUntil(A, 0L);
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:kraken"));
        for (int y = 58; y < 64; y++) {
            level.setBlockAndUpdate(new BlockPos(26, y, 0), Blocks.WATER.defaultBlockState());
        }
        host.tick(600);
        assertEquals(List.of("spore:sieger", "spore:kraken"), units(A));
        for (Entity e : level.getAllEntities()) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals("kraken")) {
                assertTrue(level.getFluidState(e.blockPosition()).is(FluidTags.WATER));
            }
        }
    }

    @Test
    void customTiersAndRoleOverridesChangeWhichUnitsGoAndTheirOrder() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:knight"));
        MultiMindConfig.WAR_CUSTOM_TIERS_ENABLED.set(true);
        MultiMindConfig.WAR_CUSTOM_TIER_1_UNITS.set(List.of("spore:knight"));
        host.tick(40);
        assertEquals(List.of("spore:knight", "spore:knight"), units(A));
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:inf_human", "spore:scamper"));
        List<String> plain = execute().facts().stream().map(WarDeploymentExecutor.DeploymentFact::unitId).toList();
        HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.set(List.of("spore:inf_human=SIEGE", "spore:scamper=ASSAULT"));
        List<String> overridden = execute().facts().stream().map(WarDeploymentExecutor.DeploymentFact::unitId).toList();
        assertEquals(Set.copyOf(plain), Set.copyOf(overridden));
        assertNotEquals(plain, overridden);
    }

    @Test
    void rulesGiveTiersReasonsInOrderBatchesAndCosts() {
        WarTuning tuning = WarTuning.defaults();
        assertEquals(WarMilitaryTier.NONE, WarMilitaryTierRules.nutrientTier(19, tuning));
        assertEquals(WarMilitaryTier.TIER_1, WarMilitaryTierRules.nutrientTier(20, tuning));
        assertEquals(WarMilitaryTier.TIER_5, WarMilitaryTierRules.nutrientTier(1000, tuning));
        assertEquals(WarMilitaryTier.TIER_3, WarMilitaryTierRules.phaseTier(WarPhase.ASSAULT));

        WarCampaignRecord raid = new WarCampaignRecord(A, B, WarPhase.RAID, 0L, 0L, 0, 0);
        WarCampaignRecord calamity = new WarCampaignRecord(A, B, WarPhase.CALAMITY, 0L, 0L, 0, 0);
        Set<String> allow = Set.of("spore:inf_human", "spore:spitter", "spore:knight", "spore:no_unit", "spore:sieger");
        WarTuning noCalamities = new WarTuning(false, 3, tuning.militaryNutrientThresholds(), false,
                List.of(), List.of(), List.of(), List.of(), List.of());
        assertEquals(WarDeploymentPolicy.Reason.NOT_ON_AUTHORITATIVE_ALLOW_LIST, reason(raid, 999, "spore:brute", true, tuning, allow));
        assertEquals(WarDeploymentPolicy.Reason.UNIT_NOT_WAR_ASSIGNED, reason(raid, 999, "spore:no_unit", true, tuning, allow));
        assertEquals(WarDeploymentPolicy.Reason.NO_CAMPAIGN, reason(null, 999, "spore:inf_human", true, tuning, allow));
        assertEquals(WarDeploymentPolicy.Reason.PHASE_TOO_LOW, reason(raid, 999, "spore:knight", true, tuning, allow));
        assertEquals(WarDeploymentPolicy.Reason.NUTRIENT_TIER_TOO_LOW, reason(raid, 50, "spore:spitter", true, tuning, allow));
        assertEquals(WarDeploymentPolicy.Reason.WAR_CALAMITY_DISABLED,
                reason(calamity, 5000, "spore:sieger", true, noCalamities, allow));
        assertEquals(WarDeploymentPolicy.Reason.ENVIRONMENT_UNSUPPORTED, reason(raid, 999, "spore:inf_human", false, tuning, allow));
        assertEquals(WarDeploymentPolicy.Reason.ALLOWED, reason(raid, 999, "Spore:Inf_Human ", true, tuning, allow));

        assertEquals(0, WarDeploymentScheduler.batchSize(new WarDeploymentScheduler.DeploymentAttempt(A, B, null)));
        WarDeploymentScheduler.DeploymentAttempt attempt = new WarDeploymentScheduler.DeploymentAttempt(A, B, raid);
        assertEquals(3, WarDeploymentScheduler.batchSize(attempt));
        assertEquals(6, WarDeploymentScheduler.batchSize(new WarDeploymentScheduler.DeploymentAttempt(A, B, calamity)));
        assertEquals(2L, WarDeploymentScheduler.waveNumber(attempt, 1250L));

        assertEquals(HiveConfig.COST_TIER_3.get(), UnitNutrientCostService.cost("spore:knight"));
        assertEquals(0, UnitNutrientCostService.cost("spore:no_unit"));
        assertEquals(SporeUnitCatalog.TacticalRole.SIEGE,
                UnitTacticalRoleResolver.effectiveRole("scamper", List.of("spore:scamper=nope", "spore:scamper=siege")));
    }

    private static WarDeploymentPolicy.Reason reason(WarCampaignRecord campaign, int points, String id, boolean env,
                                                     WarTuning tuning, Set<String> allow) {
        return WarDeploymentPolicy.evaluate(DeploymentPurpose.WAR, campaign, points,
                new WarDeploymentPolicy.Candidate(id, env), allow, tuning).reason();
    }
}
