package com.sx.sporeaimod;

import static com.sx.sporeaimod.WarDeploymentPolicy.Reason.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.sx.sporeaimod.WarDeploymentScheduler.DeploymentAttempt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.StandInHost;

class WarCampaignTest {
    static final UUID A = new UUID(1, 1), B = new UUID(2, 2);
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    HiveWorldData hive;
    Mob coreB;

    @BeforeEach
    void twoMindsInConflict() {
        host = StandInHost.boot(dir);
        HiveConfig.AUTO_CREATE_PROTO.set(false);
        host.startServer();
        level = host.overworld();
        hive = HiveWorldData.get(level);
        core(A, 0);
        coreB = core(B, 30);
        for (int i = 0; i < 2; i++) {
            MultiMindWorldData.get(level).applyRelationEvent(
                    new MindRelationEvent(MindRelationEvent.Type.CORE_DESTROYED, A, B, null, 0), MindConflictTuning.fromConfig());
        }
        hive.setMindInfectionPoints(A, 2000);
        WarDeploymentExecutor.clearFacts();
    }

    Mob core(UUID id, int x) {
        Mob proto = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", "proto")).create(level);
        proto.moveTo(x + 0.5, 64, 0.5, 0, 0);
        MindIdentityManager.setMindId(proto, id);
        level.addFreshEntity(proto);
        hive.registerMind(id, proto);
        return proto;
    }

    List<String> units() {
        List<String> ids = new ArrayList<>();
        for (var e : level.getAllEntities()) {
            if (!MindIdentityManager.isMindEntity(e) && A.equals(MindAffiliationManager.getAffiliatedMindId(e))) {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
                ids.add(id);
                assertSame(coreB, ((Mob) e).getTarget());
                assertTrue(e.distanceTo(coreB) < 16);
                assertTrue(!id.equals("kraken") || level.getFluidState(e.blockPosition()).is(FluidTags.WATER));
            }
        }
        return ids;
    }

    WarCampaignRecord campaign() {
        return MultiMindWorldData.get(level).getWarCampaigns().stream().findFirst().orElse(null);
    }

    List<String> wave() {
        return WarDeploymentExecutor.execute(host.server(), new DeploymentAttempt(A, B, campaign()), level.getGameTime())
                .facts().stream().map(WarDeploymentExecutor.DeploymentFact::unitId).toList();
    }

    @Test
    void campaignStartsWithConflictAdvancesAndEndsWithIt() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of());
        MultiMindConfig.WAR_PHASE_MINUTES.set(1);
        host.tick(40);
        assertEquals(WarPhase.SKIRMISH, campaign().phase());
        host.tick(2 * 1200);
        assertEquals(WarPhase.ASSAULT, campaign().phase());
        host.tick(5 * 1200);
        assertNull(campaign());
    }

    @Test
    void waveDeploysAllowedUnitsPaidByTheSourceAndRefundsFailedSpawns() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:inf_human", "spore:knight", "spore:no_such_unit"));
        hive.setMindInfectionPoints(B, HiveConfig.COST_TIER_1.get());
        host.tick(40);
        // SKIRMISH sends two units; the tier 3 knight and the unknown id stay home; B pays for one back.
        assertEquals(List.of("inf_human", "inf_human"), units());
        assertEquals(0, hive.getMindInfectionPoints(B));
        int left = 2000 - 2 * HiveConfig.COST_TIER_1.get();
        assertEquals(left, hive.getMindInfectionPoints(A));
        assertEquals(3, WarDeploymentExecutor.groundedFacts().size());
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> e.setCanceled(true));
        host.tick(600);
        assertEquals(left, hive.getMindInfectionPoints(A));
        assertEquals(3, WarDeploymentExecutor.groundedFacts().size());
    }

    @Test
    void calamityPhaseDeploysACalamityOncePerCooldownAndAquaticOnesInDeepWater() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:sieger", "spore:kraken"));
        MultiMindConfig.WAR_PHASE_MINUTES.set(1);
        host.tick(4 * 1200 + 40);
        host.tick(600);
        assertEquals(List.of("sieger"), units());
        hive.setCalamityCooldownUntil(A, 0);
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:kraken"));
        for (int y = 58; y < 64; y++) {
            level.setBlockAndUpdate(new BlockPos(26, y, 0), Blocks.WATER.defaultBlockState());
        }
        host.tick(600);
        assertEquals(List.of("sieger", "kraken"), units());
    }

    @Test
    void customTiersAndRoleOverridesChangeWhichUnitsGoAndTheirOrder() {
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:knight"));
        MultiMindConfig.WAR_CUSTOM_TIERS_ENABLED.set(true);
        MultiMindConfig.WAR_CUSTOM_TIER_1_UNITS.set(List.of("spore:knight"));
        host.tick(40);
        assertEquals(List.of("knight", "knight"), units());
        HiveConfig.ALLOWED_SUMMONS.set(List.of("spore:inf_human", "spore:scamper"));
        List<String> plain = wave();
        HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.set(List.of("spore:inf_human=SIEGE", "spore:scamper=ASSAULT"));
        List<String> overridden = wave();
        assertEquals(Set.copyOf(plain), Set.copyOf(overridden));
        assertNotEquals(plain, overridden);
    }

    @Test
    void rulesGiveTiersReasonsInOrderBatchesAndCosts() {
        assertEquals(WarMilitaryTier.NONE, WarMilitaryTierRules.nutrientTier(19, WarTuning.defaults()));
        assertEquals(WarMilitaryTier.TIER_1, WarMilitaryTierRules.nutrientTier(20, WarTuning.defaults()));
        WarCampaignRecord raid = new WarCampaignRecord(A, B, WarPhase.RAID, 0, 0);
        assertEquals(NOT_ON_AUTHORITATIVE_ALLOW_LIST, reason(raid, 999, "spore:brute", true));
        assertEquals(UNIT_NOT_WAR_ASSIGNED, reason(raid, 999, "spore:no_unit", true));
        assertEquals(NO_CAMPAIGN, reason(null, 999, "spore:inf_human", true));
        assertEquals(PHASE_TOO_LOW, reason(raid, 999, "spore:knight", true));
        assertEquals(NUTRIENT_TIER_TOO_LOW, reason(raid, 50, "spore:spitter", true));
        assertEquals(ENVIRONMENT_UNSUPPORTED, reason(raid, 999, "spore:inf_human", false));
        assertEquals(ALLOWED, reason(raid, 999, "Spore:Inf_Human ", true));
        MultiMindConfig.WAR_CALAMITIES_ENABLED.set(false);
        assertEquals(WAR_CALAMITY_DISABLED, reason(new WarCampaignRecord(A, B, WarPhase.CALAMITY, 0, 0), 5000, "spore:sieger", true));

        assertEquals(3, WarDeploymentScheduler.batchSize(new DeploymentAttempt(A, B, raid)));
        assertEquals(HiveConfig.COST_TIER_3.get(), UnitNutrientCostService.cost("spore:knight"));
        assertEquals(SporeUnitCatalog.TacticalRole.SIEGE,
                UnitTacticalRoleResolver.effectiveRole("scamper", List.of("spore:scamper=nope", "spore:scamper=siege")));
    }

    WarDeploymentPolicy.Reason reason(WarCampaignRecord campaign, int points, String id, boolean env) {
        return WarDeploymentPolicy.evaluate(DeploymentPurpose.WAR, campaign, points, new WarDeploymentPolicy.Candidate(id, env),
                Set.of("spore:inf_human", "spore:spitter", "spore:knight", "spore:no_unit", "spore:sieger"),
                WarTuning.fromConfig()).reason();
    }
}
