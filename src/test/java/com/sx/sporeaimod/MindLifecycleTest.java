/*
 * Follows a mind through death, recovery and rebirth on a server started with one player.
 * killProto drives the death path: metamorphosis may intercept it first, otherwise the proto dies,
 * brain-remnant blocks are placed and recorded, and the death producer is completed. Tests cover
 * auto-creation and the respawn delay, life counting with tumor recovery, permanent death that
 * survives a save and reload, lineage and affiliation hooks, metamorphosis into the humanoid form
 * with dormancy, and the pure achievement predicates.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.HiveConfig.*;
import static com.sx.sporeaimod.MindLineageManager.*;
import static com.sx.sporeaimod.MindAffiliationManager.*;
import static com.sx.sporeaimod.MindIdentityManager.*;
import static com.sx.sporeaimod.MindRecoveryAchievementRules.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.*;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.*;

class MindLifecycleTest extends HostTest {
    ServerPlayer player;

    @BeforeEach
    void boot() {
        host.startServer();
        player = host.addPlayer("Alex");
    }

    /**
     * Scans a box 999 blocks out in x and z and the full build height, and keeps only living mind
     * entities.
     */
    List<Mob> protos() {
        return level.getEntitiesOfClass(Mob.class, new AABB(-999, -64, -999, 999, 320, 999),
                m -> m.isAlive() && isMindEntity(m));
    }

    /**
     * Remnant i sits at x = 2i on the line z = 40, y = 64; for example remnant(3) is (6, 64, 40).
     */
    static BlockPos remnant(int i) { return new BlockPos(i * 2, 64, 40); }

    void killProto(Mob proto, int remnants) {
        // An intercepted death skips the dying, the remnants and completion altogether.
        if (MetamorphosisManager.interceptProtoDeath(level, proto, hive())) return;
        proto.die(level.damageSources().generic());
        // Each remnant is placed with update flag 3 and recorded against the proto before
        // completeProtoDeathProducer runs.
        for (int i = 0; i < remnants; i++) {
            level.setBlock(remnant(i), BuiltInRegistries.BLOCK
                    .get(ResourceLocation.fromNamespaceAndPath("spore", "brain_remnants")).defaultBlockState(), 3);
            recordBrainRemnant(proto, remnant(i));
        }
        completeProtoDeathProducer(level, proto);
    }

    /**
     * Respawns the mind by its id and returns whatever entity now carries that id.
     */
    Mob respawn(UUID mind) {
        HiveBrain.INSTANCE.respawnMindWithId(host.server(), mind);
        return (Mob) findMindEntity(host.server(), mind);
    }

    @Test
    void autoCreatedProtoRespawnsAfterDelay() {
        // With auto-create off, a tick spawns nothing; once it is on, one proto appears, is
        // tracked and has a name other than 无名心智.
        AUTO_CREATE_PROTO.set(false);
        host.tick();
        assertTrue(protos().isEmpty());
        AUTO_CREATE_PROTO.set(true);
        host.tick();
        Mob proto = protos().get(0);
        UUID mind = peekMindId(proto);
        assertTrue(hive().isTrackedProto(mind, proto));
        assertNotEquals("无名心智", hive().getMindName(mind));

        // Even after RESPAWN_DELAY_TICKS + 1 ticks nothing returns while auto-create is off;
        // turning it on brings back the same mind id.
        killProto(proto, 0);
        host.tick();
        assertTrue(protos().isEmpty());
        AUTO_CREATE_PROTO.set(false);
        host.tick((int) HiveWorldData.RESPAWN_DELAY_TICKS + 1);
        assertTrue(protos().isEmpty());
        AUTO_CREATE_PROTO.set(true);
        host.tick();
        assertEquals(List.of(mind), protos().stream().map(MindIdentityManager::peekMindId).toList());
    }

    @Test
    void coreDeathRecoveryTumorAndLastLife() {
        Mob proto = spawn("proto", 10, 10);
        UUID mind = peekMindId(proto);
        hive().setAffection(mind, player.getUUID(), 10);
        Mob unit = spawn("knight", 20, 20);
        markDeployed(unit, mind);

        // Four remnants start native recovery; the first death is counted, and the player is told
        // three lives remain.
        killProto(proto, 4);
        host.tick();
        assertTrue(hive().isNativeRecoveryActive(mind));
        assertEquals(1, hive().getDeathCount(mind));
        assertTrue(player.sentMessages().stream().anyMatch(c -> c.getString().contains("还剩 3 条命")));
        String name = hive().getMindName(mind);

        // A tumor inherited from remnant 0 starts tumor recovery, and its death costs a life,
        // leaving 2.
        Mob tumor = (Mob) inheritTumor(level, remnant(0), create("hivetumor", 0, 40));
        level.addFreshEntity(tumor);
        assertTrue(hive().isNativeTumorRecovery(mind));
        tumor.die(level.damageSources().generic());
        assertEquals(2, hive().getRemainingLives(mind));
        assertTrue(granted(player, "tumor_recovery_started") && granted(player, "native_recovery_fallback"));

        // Two more deaths with no remnants end the mind for good, and the last message no longer
        // mentions lives remaining.
        killProto(respawn(mind), 0);
        hive().setMindInfectionPoints(player.getUUID(), 100);
        killProto(respawn(mind), 0);
        host.tick();
        assertTrue(hive().isPermanentlyDead(mind));
        String last = player.sentMessages().get(player.sentMessages().size() - 1).getString();
        assertTrue(last.contains("没有脑髓能把我拼回来") && !last.contains("还剩"), last);
        // After a save and reload the name, affection, recovery origin at the proto's spawn block
        // and the lineage record at remnant 3 (generation 1, inactive) remain, the mind is
        // archived and its unit is unaffiliated.
        host.saveAndReload();
        assertEquals(name, hive().getMindName(mind));
        assertEquals(10.0D, hive().getAffection(mind, player.getUUID()));
        assertEquals(new BlockPos(10, 64, 10), hive().getNativeRecoveryOrigin(mind));
        assertEquals(new MultiMindWorldData.LineageRecord(mind, 1, false), multi().getLineage("minecraft:overworld", remnant(3)));
        assertTrue(multi().isArchived(mind));
        assertNull(getAffiliatedMindId(unit));
        // The next tick creates a proto with a new mind id, not the dead one.
        host.tick();
        assertNotEquals(mind, peekMindId(protos().get(0)));
    }

    @Test
    void brainRemnantsDecideFallback() {
        Mob proto = spawn("proto", 10, 10);
        UUID mind = peekMindId(proto);
        // Three remnants are not enough for native recovery: the fallback still leaves 2 lives.
        killProto(proto, 3);
        assertEquals(2, hive().getRemainingLives(mind));

        // Four remnants after the respawn are all active at generation 2, and none remain active
        // at generation 1.
        killProto(respawn(mind), 4);
        assertEquals(4, multi().countActiveLineageForMindGeneration(mind, 2));
        assertEquals(0, multi().countActiveLineageForMindGeneration(mind, 1));

        // Posting a break event alone leaves the lineage record; only a real block break removes
        // it and takes a life, leaving 1.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, remnant(1), level.getBlockState(remnant(1)), player));
        host.tick();
        assertNotNull(multi().getLineage("minecraft:overworld", remnant(1)));

        assertTrue(host.breakBlock(player, remnant(1)));
        host.tick();
        assertEquals(1, hive().getRemainingLives(mind));
    }

    @Test
    void lineageHooks() {
        Mob proto = spawn("proto", 0, 0);
        UUID mind = peekMindId(proto);
        // A child gets LINEAGE as its source, what it infects gets INFECTED, and an evolved
        // replacement stays with the same mind.
        Entity child = inheritChild(proto, spawn("scamper", 5, 5));
        assertEquals(AffiliationSource.LINEAGE, getAffiliationSource(child));
        Entity infected = inheritInfected(child, spawn("inf_human", 6, 6));
        assertEquals(AffiliationSource.INFECTED, getAffiliationSource(infected));
        Mob evolved = create("knight", 6, 6);
        assertTrue(spawnEvolvedReplacement(level, infected, evolved)
                && isAffiliatedWith(evolved, mind));

        // Linking at x = 300 joins the mind of the proto at the origin, while x = 400 does not;
        // unlinking clears it, and clearing the proto's own affiliation does not stop a later
        // link.
        Mob near = spawn("leaper", 300, 0), far = spawn("leaper", 400, 0);
        onLinkedChanged(near, true);
        onLinkedChanged(far, true);
        assertEquals(mind, getAffiliatedMindId(near));
        assertNull(getAffiliatedMindId(far));
        onLinkedChanged(near, false);
        assertNull(getAffiliatedMindId(near));
        clearAffiliation(proto);
        onLinkedChanged(near, true);
        assertEquals(mind, getAffiliatedMindId(near));

        // After a death with four remnants a tumor can make a proto once; the reborn proto ends
        // recovery with 3 lives, and the tumor cannot make another.
        killProto(proto, 4);
        Entity tumor = inheritTumor(level, remnant(0), create("hivetumor", 0, 40));
        level.addFreshEntity(tumor);
        assertTrue(canTumorCreateProto(tumor));
        Entity reborn = inheritProtoFromTumor(tumor, create("proto", 0, 41));
        level.addFreshEntity(reborn);
        assertTrue(hive().isTrackedProto(mind, reborn) && !hive().isNativeRecoveryActive(mind));
        assertEquals(3, hive().getRemainingLives(mind));
        assertFalse(canTumorCreateProto(tumor));

        // Once the lineage is deactivated, a new tumor is flagged exhausted and cannot make a
        // proto.
        deactivateLineage(level, mind);
        Entity exhausted = inheritTumor(level, remnant(1), create("hivetumor", 2, 40));
        assertTrue(exhausted.getPersistentData().getBoolean(EXHAUSTED_LINEAGE_KEY));
        assertFalse(canTumorCreateProto(exhausted));
    }

    @Test
    void metamorphosisAndMindGirlDormancy() {
        Mob proto = spawn("proto", 3, 3);
        UUID mind = peekMindId(proto);
        hive().setAffection(mind, player.getUUID(), 50);
        // Affection 50 does not intercept death; at 90 the death becomes a humanoid mind entity
        // whose own death leaves the mind dormant, and respawning brings back a humanoid.
        assertFalse(MetamorphosisManager.interceptProtoDeath(level, proto, hive()));
        hive().setAffection(mind, player.getUUID(), 90);
        killProto(proto, 0);
        assertFalse(proto.isAlive());
        assertInstanceOf(HumanoidMindEntity.class, findMindEntity(host.server(), mind))
                .die(level.damageSources().generic());
        assertTrue(hive().isMindGirlDormant(mind));
        assertInstanceOf(HumanoidMindEntity.class, respawn(mind));
    }

    @Test
    void recoveryAchievementRules() {
        // Calls the pure achievement predicates on plain argument tuples, so they need no world
        // state.
        assertTrue(fallbackEligible(true, false, 3, 2, false));
        assertFalse(fallbackEligible(true, false, 1, 0, true));
        assertTrue(nativeCompletionEligible(true, false, 2, 2));
        assertFalse(nativeCompletionEligible(true, false, 2, 1));
    }
}
