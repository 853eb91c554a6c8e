package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.StandInHost;

class MindLifecycleTest {
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    ServerPlayer player;

    @BeforeEach
    void boot() {
        host = StandInHost.boot(dir);
        host.startServer();
        level = host.overworld();
        player = host.addPlayer("Alex");
    }

    @AfterEach
    void close() {
        HiveConfig.AUTO_CREATE_PROTO.set(true);
        host.close();
    }

    private HiveWorldData hive() { return HiveWorldData.get(level); }

    private MultiMindWorldData multi() { return MultiMindWorldData.get(level); }

    private Mob create(String path, int x, int z) {
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", path)).create(level);
        mob.moveTo(x, 64, z, 0, 0);
        return mob;
    }

    private Mob spawn(String path, int x, int z) {
        Mob mob = create(path, x, z);
        level.addFreshEntity(mob);
        return mob;
    }

    private List<Mob> protos() {
        return level.getEntitiesOfClass(Mob.class, new AABB(-999, -64, -999, 999, 320, 999),
                m -> m.isAlive() && MindIdentityManager.isMindEntity(m));
    }

    private static BlockPos remnantPos(int i) {
        return new BlockPos(i * 2, 64, 40);
    }

    /** As Proto.die runs with its mixin. */
    private void killProto(Mob proto, int remnants) {
        if (MetamorphosisManager.interceptProtoDeath(level, proto, hive())) {
            return;
        }
        proto.die(level.damageSources().generic());
        for (int i = 0; i < remnants; i++) {
            level.setBlock(remnantPos(i), BuiltInRegistries.BLOCK
                    .get(ResourceLocation.fromNamespaceAndPath("spore", "brain_remnants")).defaultBlockState(), 3);
            MindLineageManager.recordBrainRemnant(proto, remnantPos(i));
        }
        MindLineageManager.completeProtoDeathProducer(level, proto);
    }

    private boolean granted(String id) {
        return player.getAdvancements().getOrStartProgress(host.server().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("spore_ai", id))).isDone();
    }

    private Mob respawn(UUID mind) {
        HiveBrain.INSTANCE.respawnMindWithId(host.server(), mind);
        return (Mob) MindIdentityManager.findMindEntity(host.server(), mind);
    }

    @Test
    void autoCreatedProtoRespawnsAfterDelay() {
        HiveConfig.AUTO_CREATE_PROTO.set(false);
        host.tick();
        assertTrue(protos().isEmpty());
        HiveConfig.AUTO_CREATE_PROTO.set(true);
        host.tick();
        assertEquals(1, protos().size());
        Mob proto = protos().get(0);
        UUID mind = MindIdentityManager.peekMindId(proto);
        assertTrue(hive().isTrackedProto(mind, proto));
        assertNotEquals("无名心智", hive().getMindName(mind));
        assertTrue(Files.exists(dir.resolve("config/spore_ai-common.toml")));

        killProto(proto, 0);
        host.tick();
        assertTrue(protos().isEmpty());
        HiveConfig.AUTO_CREATE_PROTO.set(false);
        host.tick((int) HiveWorldData.RESPAWN_DELAY_TICKS + 1);
        assertTrue(protos().isEmpty());
        HiveConfig.AUTO_CREATE_PROTO.set(true);
        host.tick();
        assertEquals(List.of(mind), protos().stream().map(MindIdentityManager::peekMindId).toList());
    }

    @Test
    void coreDeathRecoveryTumorAndLastLife() {
        Mob proto = spawn("proto", 10, 10);
        UUID mind = MindIdentityManager.peekMindId(proto);
        hive().setAffection(mind, player.getUUID(), 10);
        Mob unit = spawn("knight", 20, 20);
        MindAffiliationManager.markDeployed(unit, mind);

        killProto(proto, 4);
        assertTrue(hive().isNativeRecoveryActive(mind));
        assertEquals(1, hive().getDeathCount(mind));
        assertTrue(player.sentMessages().stream().anyMatch(c -> c.getString().contains("还剩 3 条命")));

        Mob tumor = (Mob) MindLineageManager.inheritTumor(level, remnantPos(0), create("hivetumor", 0, 40));
        level.addFreshEntity(tumor);
        assertTrue(hive().isNativeTumorRecovery(mind));
        tumor.die(level.damageSources().generic());
        assertEquals(2, hive().getRemainingLives(mind));
        assertTrue(granted("tumor_recovery_started") && granted("native_recovery_fallback"));

        killProto(respawn(mind), 0);
        killProto(respawn(mind), 0);
        assertTrue(hive().isPermanentlyDead(mind) && multi().isArchived(mind));
        assertNull(MindAffiliationManager.getAffiliatedMindId(unit));
        host.tick();
        assertEquals(1, protos().size());
        assertNotEquals(mind, MindIdentityManager.peekMindId(protos().get(0)));
    }

    @Test
    void brainRemnantsDecideFallback() {
        Mob proto = spawn("proto", 10, 10);
        UUID mind = MindIdentityManager.peekMindId(proto);
        killProto(proto, 3);
        assertEquals(2, hive().getRemainingLives(mind));

        killProto(respawn(mind), 4);
        assertTrue(hive().isNativeRecoveryActive(mind));
        assertEquals(4, multi().countActiveLineageForMindGeneration(mind, 2));
        assertEquals(0, multi().countActiveLineageForMindGeneration(mind, 1));

        // A cancelled break leaves the block.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, remnantPos(1), level.getBlockState(remnantPos(1)), player));
        host.tick();
        assertTrue(hive().isNativeRecoveryActive(mind));
        assertNotNull(multi().getLineage("minecraft:overworld", remnantPos(1)));

        assertTrue(host.breakBlock(player, remnantPos(1)));
        host.tick();
        assertEquals(1, hive().getRemainingLives(mind));
    }

    @Test
    void lineageHooks() {
        Mob proto = spawn("proto", 0, 0);
        UUID mind = MindIdentityManager.peekMindId(proto);
        Entity child = MindLineageManager.inheritChild(proto, spawn("scamper", 5, 5));
        assertEquals(MindAffiliationManager.AffiliationSource.LINEAGE, MindAffiliationManager.getAffiliationSource(child));
        Entity infected = MindLineageManager.inheritInfected(child, spawn("inf_human", 6, 6));
        assertEquals(MindAffiliationManager.AffiliationSource.INFECTED, MindAffiliationManager.getAffiliationSource(infected));
        Mob evolved = create("knight", 6, 6);
        assertTrue(MindLineageManager.spawnEvolvedReplacement(level, infected, evolved)
                && MindAffiliationManager.isAffiliatedWith(evolved, mind));

        Mob near = spawn("leaper", 300, 0);
        Mob far = spawn("leaper", 400, 0);
        MindLineageManager.onLinkedChanged(near, true);
        MindLineageManager.onLinkedChanged(far, true);
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(near));
        assertNull(MindAffiliationManager.getAffiliatedMindId(far));
        MindLineageManager.onLinkedChanged(near, false);
        assertNull(MindAffiliationManager.getAffiliatedMindId(near));

        killProto(proto, 4);
        Entity tumor = MindLineageManager.inheritTumor(level, remnantPos(0), create("hivetumor", 0, 40));
        level.addFreshEntity(tumor);
        assertTrue(MindLineageManager.canTumorCreateProto(tumor));
        Entity reborn = MindLineageManager.inheritProtoFromTumor(tumor, create("proto", 0, 41));
        level.addFreshEntity(reborn);
        assertEquals(mind, MindIdentityManager.peekMindId(reborn));
        assertTrue(hive().isTrackedProto(mind, reborn) && !hive().isNativeRecoveryActive(mind));
        assertEquals(3, hive().getRemainingLives(mind));
        // One core per mind.
        assertFalse(MindLineageManager.canTumorCreateProto(tumor));

        MindLineageManager.deactivateLineage(level, mind);
        Entity exhausted = MindLineageManager.inheritTumor(level, remnantPos(1), create("hivetumor", 2, 40));
        assertTrue(exhausted.getPersistentData().getBoolean(MindLineageManager.EXHAUSTED_LINEAGE_KEY));
        assertFalse(MindLineageManager.canTumorCreateProto(exhausted));
    }

    @Test
    void metamorphosisAndMindGirlDormancy() {
        Mob proto = spawn("proto", 3, 3);
        UUID mind = MindIdentityManager.peekMindId(proto);
        hive().setAffection(mind, player.getUUID(), 50);
        assertFalse(MetamorphosisManager.interceptProtoDeath(level, proto, hive()));
        hive().setAffection(mind, player.getUUID(), 90);
        killProto(proto, 0);
        assertFalse(proto.isAlive());
        assertInstanceOf(HumanoidMindEntity.class, MindIdentityManager.findMindEntity(host.server(), mind))
                .die(level.damageSources().generic());
        assertTrue(hive().isMindGirlDormant(mind));
        assertTrue(hive().getHibernationUntil(mind) > level.getGameTime());
        assertInstanceOf(HumanoidMindEntity.class, respawn(mind));
        assertFalse(hive().isMindGirlDormant(mind));
    }

    @Test
    void worldDataSurvivesSaveAndLoad() {
        Mob proto = spawn("proto", 10, 10);
        UUID mind = MindIdentityManager.peekMindId(proto);
        hive().setAffection(mind, player.getUUID(), 42);
        killProto(proto, 4);
        multi().archiveMind(mind);
        String name = hive().getMindName(mind);
        host.saveAndReload();

        assertEquals(name, hive().getMindName(mind));
        assertEquals(42.0D, hive().getAffection(mind, player.getUUID()));
        assertTrue(hive().isNativeRecoveryActive(mind));
        assertEquals(new BlockPos(10, 64, 10), hive().getNativeRecoveryOrigin(mind));
        assertEquals(new MultiMindWorldData.LineageRecord(mind, 1, true),
                multi().getLineage("minecraft:overworld", remnantPos(3)));
        assertTrue(multi().isArchived(mind) && multi().hasWorldSeenMind());
    }

    @Test
    void recoveryAchievementRules() {
        assertTrue(MindRecoveryAchievementRules.fallbackEligible(true, false, 3, 2, false));
        assertFalse(MindRecoveryAchievementRules.fallbackEligible(true, false, 1, 0, true));
        assertTrue(MindRecoveryAchievementRules.nativeCompletionEligible(true, false, 2, 2));
        assertFalse(MindRecoveryAchievementRules.nativeCompletionEligible(true, false, 2, 1));
    }
}
