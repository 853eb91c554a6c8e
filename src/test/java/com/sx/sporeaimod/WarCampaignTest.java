/*
 * Runs war campaigns between fixed minds A and B whose cores are 30 blocks apart. Setup turns off
 * proto auto-creation, registers both cores, pushes the pair into conflict with two core-destroyed
 * events, funds A with 2000 points and clears recorded facts. Ticking then lets the scheduler
 * deploy waves, and units() checks that each unit affiliated with A targets B's core within 16
 * blocks, with any kraken in water. Tier, policy, batch and role rules are also checked directly.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.WarDeploymentPolicy.Reason.*;
import static com.sx.sporeaimod.HiveConfig.*;
import static com.sx.sporeaimod.MultiMindConfig.*;
import static com.sx.sporeaimod.WarDeploymentExecutor.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.WarDeploymentScheduler.DeploymentAttempt;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.*;

class WarCampaignTest extends HostTest {
    static final UUID A = new UUID(1, 1), B = new UUID(2, 2);
    Mob coreB;

    @BeforeEach
    void twoMindsInConflict() {
        AUTO_CREATE_PROTO.set(false);
        host.startServer();
        core(A, 0);
        coreB = core(B, 30);
        for (int i = 0; i < 2; i++) {
            multi().applyRelationEvent(
                    new MindRelationEvent(MindRelationEvent.Type.CORE_DESTROYED, A, B, null, 0), MindConflictTuning.fromConfig());
        }
        hive().setMindInfectionPoints(A, 2000);
        clearFacts();
    }

    Mob core(UUID id, int x) {
        // Offsets of 0.5 put the core in the centre of its block.
        Mob proto = create("proto", x + 0.5, 0.5);
        MindIdentityManager.setMindId(proto, id);
        level.addFreshEntity(proto);
        hive().registerMind(id, proto);
        return proto;
    }

    /**
     * Collects A's non-mind units and asserts the target, distance and water rules for each of
     * them.
     */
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

    WarCampaignRecord campaign() { return multi().getWarCampaigns().stream().findFirst().orElse(null); }

    /**
     * Executes one A-to-B deployment attempt directly at the current game time and returns the ids
     * of the recorded facts.
     */
    List<String> wave() {
        return execute(host.server(), new DeploymentAttempt(A, B, campaign()), level.getGameTime())
                .facts().stream().map(DeploymentFact::unitId).toList();
    }

    @Test
    void waveDeploysAllowedUnitsPaidByTheSourceAndRefundsFailedSpawns() {
        // The allow list includes an unregistered id; B holds exactly one tier-1 cost and spends
        // it all.
        ALLOWED_SUMMONS.set(List.of("spore:inf_human", "spore:knight", "spore:no_such_unit"));
        hive().setMindInfectionPoints(B, COST_TIER_1.get());
        host.tick(40);
        // A pays twice the tier-1 cost for two infected humans, and three grounded facts are
        // recorded.
        assertEquals(List.of("inf_human", "inf_human"), units());
        assertEquals(0, hive().getMindInfectionPoints(B));
        int left = 2000 - 2 * COST_TIER_1.get();
        assertEquals(left, hive().getMindInfectionPoints(A));
        assertEquals(3, groundedFacts().size());
        // Cancelling every entity join makes further spawns fail; A's points and the fact count
        // stay the same, so the failed spawns cost nothing.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> e.setCanceled(true));
        host.tick(600);
        assertEquals(left, hive().getMindInfectionPoints(A));
        assertEquals(3, groundedFacts().size());
    }

    @Test
    void campaignAdvancesToCalamityDeployingOncePerCooldownAquaticInDeepWaterAndEndsWithTheConflict() {
        ALLOWED_SUMMONS.set(List.of("spore:sieger", "spore:kraken"));
        // With one-minute phases the campaign is a skirmish after 40 ticks and reaches calamity
        // after 4 more minutes plus 600 ticks, deploying a single sieger.
        WAR_PHASE_MINUTES.set(1);
        host.tick(40);
        assertEquals(WarPhase.SKIRMISH, campaign().phase());
        host.tick(4 * 1200 + 600);
        assertEquals(WarPhase.CALAMITY, campaign().phase());
        assertEquals(List.of("sieger"), units());
        // Clearing A's calamity cooldown and building a six-block water column at x = 26, near B's
        // core, lets a kraken deploy there.
        hive().setCalamityCooldownUntil(A, 0);
        ALLOWED_SUMMONS.set(List.of("spore:kraken"));
        for (int y = 58; y < 64; y++) level.setBlockAndUpdate(new BlockPos(26, y, 0), Blocks.WATER.defaultBlockState());
        host.tick(600);
        assertEquals(List.of("sieger", "kraken"), units());
        // The campaign ends once B's core dies.
        coreB.die(level.damageSources().generic());
        host.tick(40);
        assertNull(campaign());
    }

    @Test
    void customTiersAndRoleOverridesChangeWhichUnitsGoAndTheirOrder() {
        // With custom tiers, tier 1 sends knights, still paid at two tier-1 costs.
        ALLOWED_SUMMONS.set(List.of("spore:knight"));
        WAR_CUSTOM_TIERS_ENABLED.set(true);
        WAR_CUSTOM_TIER_1_UNITS.set(List.of("spore:knight"));
        host.tick(40);
        assertEquals(List.of("knight", "knight"), units());
        assertEquals(2000 - 2 * COST_TIER_1.get(), hive().getMindInfectionPoints(A));
        ALLOWED_SUMMONS.set(List.of("spore:inf_human", "spore:scamper"));
        List<String> plain = wave();
        // Role overrides keep the same units in a wave but change their order.
        UNIT_TACTICAL_ROLE_OVERRIDES.set(List.of("spore:inf_human=SIEGE", "spore:scamper=ASSAULT"));
        List<String> overridden = wave();
        assertEquals(Set.copyOf(plain), Set.copyOf(overridden));
        assertNotEquals(plain, overridden);
    }

    @Test
    void rulesGiveTiersReasonsInOrderBatchesAndCosts() {
        // With default tuning 19 points gives no tier and 20 gives tier 1.
        assertEquals(WarMilitaryTier.NONE, WarMilitaryTierRules.nutrientTier(19, WarTuning.defaults()));
        assertEquals(WarMilitaryTier.TIER_1, WarMilitaryTierRules.nutrientTier(20, WarTuning.defaults()));
        var raid = new WarCampaignRecord(A, B, WarPhase.RAID, 0, 0);
        assertEquals(NOT_ON_AUTHORITATIVE_ALLOW_LIST, reason(raid, 999, "spore:brute", true));
        assertEquals(UNIT_NOT_WAR_ASSIGNED, reason(raid, 999, "spore:no_unit", true));
        assertEquals(NO_CAMPAIGN, reason(null, 999, "spore:inf_human", true));
        assertEquals(PHASE_TOO_LOW, reason(raid, 999, "spore:knight", true));
        assertEquals(NUTRIENT_TIER_TOO_LOW, reason(raid, 50, "spore:spitter", true));
        assertEquals(ENVIRONMENT_UNSUPPORTED, reason(raid, 999, "spore:inf_human", false));
        // Mixed case and a trailing space still match an allowed id.
        assertEquals(ALLOWED, reason(raid, 999, "Spore:Inf_Human ", true));
        WAR_CALAMITIES_ENABLED.set(false);
        // Disabling calamities blocks a sieger even in the calamity phase with 5000 points.
        assertEquals(WAR_CALAMITY_DISABLED, reason(new WarCampaignRecord(A, B, WarPhase.CALAMITY, 0, 0), 5000, "spore:sieger", true));

        // A raid attempt deploys in batches of 3.
        assertEquals(3, WarDeploymentScheduler.batchSize(new DeploymentAttempt(A, B, raid)));
        assertEquals(SporeUnitCatalog.TacticalRole.SIEGE,
                UnitTacticalRoleResolver.effectiveRole("scamper", List.of("spore:scamper=nope", "spore:scamper=siege")));
    }

    /**
     * Evaluates a WAR deployment against a fixed set of five allowed ids, with tuning read from
     * config at call time.
     */
    WarDeploymentPolicy.Reason reason(WarCampaignRecord campaign, int points, String id, boolean env) {
        return WarDeploymentPolicy.evaluate(DeploymentPurpose.WAR, campaign, points, new WarDeploymentPolicy.Candidate(id, env),
                Set.of("spore:inf_human", "spore:spitter", "spore:knight", "spore:no_unit", "spore:sieger"),
                WarTuning.fromConfig()).reason();
    }
}
