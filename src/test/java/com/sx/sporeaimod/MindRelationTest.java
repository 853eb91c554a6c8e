package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import com.sx.sporeaimod.MindRelationEvent.Type;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.ChatCompletionServer;
import stubhost.StandInHost;

/** The relation jobs on the stand-in server: two minds A (at spawn) and B (200 blocks east). */
class MindRelationTest {
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    UUID a, b;

    @BeforeEach
    void boot() {
        host = StandInHost.boot(dir);
        level = host.overworld();
        a = MindIdentityManager.ensureMindId(spawn("proto", 5, 0));
        b = MindIdentityManager.ensureMindId(spawn("proto", 200, 0));
        host.startServer();
    }

    @AfterEach
    void close() {
        host.close();
    }

    Mob spawn(String id, double x, double z) {
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", id)).create(level);
        mob.moveTo(x, 64, z, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    Mob unit(UUID mind, double x, double z) {
        Mob mob = spawn("brute", x, z);
        MindAffiliationManager.markDeployed(mob, mind);
        return mob;
    }

    HumanoidMindEntity girl(UUID mind, double z) {
        HumanoidMindEntity girl = SporeAIMod.HUMANOID_MIND.get().create(level);
        girl.moveTo(0, 64, z, 0, 0);
        if (mind != null) {
            MindIdentityManager.setMindId(girl, mind);
        }
        level.addFreshEntity(girl);
        return girl;
    }

    MultiMindWorldData multi() {
        return MultiMindWorldData.get(level);
    }

    void relate(Type type, int times) {
        for (int i = 0; i < times; i++) {
            multi().applyRelationEvent(new MindRelationEvent(type, a, b, null, level.getGameTime()), MindConflictTuning.fromConfig());
        }
    }

    MindRelationState state() {
        return MindConflictManager.relationState(level, a, b);
    }

    @Test
    void relationChangesAreAnnouncedOnceToTheRightAudienceAcrossARestart() throws InterruptedException {
        try (ChatCompletionServer chat = ChatCompletionServer.start()) {
            HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
            HiveConfig.API_URL.set(chat.url());
            HiveConfig.API_KEY.set("k");
            HiveWorldData hive = HiveWorldData.get(level);
            ServerPlayer pa = host.addPlayer("pa");
            hive.setAffection(a, pa.getUUID(), 60);
            hive.setAffection(b, host.addPlayer("pb").getUUID(), 60);
            relate(Type.UNIT_ATTACK, 1);
            host.tick(80);
            relate(Type.CORE_DESTROYED, 2);
            host.tick(80);
            host.saveAndReload();
            MindRelationContextCache.clearAll();
            host.startServer();
            assertTrue(MindRelationContextCache.get(a).contains("交战"));
            host.tick(80);
            // The voice sends in order: once this last request is in, every announcement is.
            HivemindAIController.enqueueMindRelationEvent(pa, a, "END");
            for (int i = 0; i < 200 && chat.requests().stream().noneMatch(r -> r.contains("END")); i++) {
                Thread.sleep(50);
            }
            Pattern said = Pattern.compile("心智「(.+?)」[\\s\\S]*变为 (\\S\\S)");
            List<String> heard = chat.requests().stream().map(said::matcher).filter(Matcher::find)
                    .map(m -> m.group(1) + m.group(2)).sorted().toList();
            String nameA = hive.getMindName(a), nameB = hive.getMindName(b);
            assertEquals(List.of(nameA + "交战", nameB + "交战", nameB + "戒备").stream().sorted().toList(), heard);
        }
    }

    @Test
    void targetingFollowsRelationAndProtection() {
        Mob ua = unit(a, 0, 5), ally = unit(a, 0, 6), ub = unit(b, 0, 8);
        ua.setTarget(ally);
        ua.setTarget(ub);
        assertNull(ua.getTarget());
        // HOSTILE: border defense, the rival is inside A's core radius.
        relate(Type.CORE_ATTACK, 3);
        ua.setTarget(ub);
        assertSame(ub, ua.getTarget());
        ServerPlayer player = host.addPlayer("p");
        HiveWorldData.get(level).setAffection(a, player.getUUID(), 100);
        ua.setTarget(player);
        assertSame(ub, ua.getTarget());
    }

    @Test
    void protectedPlayerIsSparedAndOtherProtectorsDefend() {
        ServerPlayer player = host.addPlayer("p");
        HumanoidMindEntity girl = girl(null, 2);
        UUID c = MindIdentityManager.ensureMindId(girl);
        HiveWorldData.get(level).setAffection(c, player.getUUID(), 100);
        Mob helper = unit(c, 0, 3), ub = unit(b, 0, 8);
        MindIdentityManager.markHelper(helper, player);
        float health = player.getHealth();
        player.hurt(level.damageSources().mobAttack(helper), 5);
        assertEquals(health, player.getHealth());
        player.hurt(level.damageSources().mobAttack(ub), 1);
        player.hurt(level.damageSources().mobAttack(ub), 1);
        assertSame(ub, helper.getTarget());
        assertSame(ub, girl.getTarget());
        assertEquals(1, player.sentMessages().size());
    }

    @Test
    void crossMindDamageRaisesTensionAndScalesMindGirlDamage() {
        Mob ua = unit(a, 0, 5), ally = unit(a, 0, 6), ub = unit(b, 0, 8);
        float health = ally.getHealth();
        ally.hurt(level.damageSources().mobAttack(ua), 4);
        assertEquals(health, ally.getHealth());
        ub.hurt(level.damageSources().mobAttack(ua), 1);
        assertEquals(MindRelationState.UNEASY, state());
        HumanoidMindEntity girl = girl(b, 9);
        float girlHealth = girl.getHealth();
        ServerPlayer pa = host.addPlayer("pa"), pb = host.addPlayer("pb");
        HiveWorldData.get(level).setAffection(a, pa.getUUID(), 60);
        HiveWorldData.get(level).setAffection(b, pb.getUUID(), 60);
        // Another handler cancels the hit: the cancelled-event bridge still lets the conflict rules decide.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> e.setCanceled(true));
        girl.hurt(level.damageSources().mobAttack(ua), 10);
        assertEquals(girlHealth - 4, girl.getHealth(), 0.001);
        assertEquals(17, multi().getRelation(a, b).tension(), 0.001);
        var conflict = host.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("spore_ai", "same_root_conflict"));
        assertTrue(pa.getAdvancements().getOrStartProgress(conflict).isDone());
        assertTrue(pb.getAdvancements().getOrStartProgress(conflict).isDone());
    }

    @Test
    void deathsAreRelationEventsAndPlayerSiding() {
        relate(Type.CORE_ATTACK, 5);
        ServerPlayer player = host.addPlayer("p");
        HiveWorldData.get(level).setAffection(a, player.getUUID(), 50);
        Mob ub = unit(b, 0, 8), ua = unit(a, 0, 10);
        ub.hurt(level.damageSources().playerAttack(player), 1000);
        assertEquals(68, multi().getRelation(a, b).tension(), 0.001);
        assertTrue(MindAchievementWorldData.get(level).hasSided(player.getUUID(), a, b));
        unit(b, 0, 9).hurt(level.damageSources().mobAttack(ua), 1000);
        assertEquals(68 + 2 + 5, multi().getRelation(a, b).tension(), 0.001);
        assertTrue(player.getAdvancements().getOrStartProgress(host.server().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("spore_ai", "war_unit_kill"))).isDone());
        // Killing B's core: CORE_ATTACK, then CORE_DESTROYED (capped at 100).
        ((Mob) MindIdentityManager.findMindEntity(host.server(), b)).hurt(level.damageSources().mobAttack(ua), 1000);
        assertEquals(100, multi().getRelation(a, b).tension(), 0.001);
    }

    @Test
    void relationTickTerritoryTruceAndConflictsOff() {
        Mob intruder = unit(a, 190, 0);
        host.tick(100);
        assertEquals(Type.TERRITORY_INCURSION, multi().getRelation(a, b).majorEvents().get(0).type());
        intruder.discard();
        // Away from both cores, so no territory event keeps the conflict going.
        Mob ua = unit(a, 100, 5), ub = unit(b, 100, 0);
        relate(Type.CORE_DESTROYED, 2);
        ua.setTarget(ub);
        host.tick(1200 * 5 + 40);
        assertEquals(MindRelationState.TRUCE, state());
        assertNull(ua.getTarget());
        host.tick(1200 * 10 + 40);
        assertEquals(MindRelationState.NEUTRAL, state());
        relate(Type.CORE_DESTROYED, 2);
        ua.setTarget(ub);
        MultiMindConfig.CONFLICT_ENABLED.set(false);
        host.tick(40);
        assertNull(ua.getTarget());
    }

    @Test
    void jealousyIsSettledEveryMinute() {
        ServerPlayer player = host.addPlayer("p");
        HiveWorldData.get(level).setAffection(a, player.getUUID(), 10);
        HiveWorldData.get(level).setAffection(b, player.getUUID(), 10);
        host.chat(player, "hi");
        host.tick(1200);
        assertEquals(new MindRelationEvent(Type.PLAYER_SIDED, a, b, player.getUUID(), level.getGameTime()),
                multi().getRelation(a, b).majorEvents().get(0));
    }

    @Test
    void idleUnitsEngageRivalsInConflict() {
        relate(Type.CORE_DESTROYED, 2);
        Mob ua = unit(a, 0, 5);
        unit(b, 0, 30);
        Mob near = unit(b, 0, 12);
        HumanoidMindEntity girlB = girl(b, -80);
        Mob pulled = unit(a, 0, -50);
        // Another handler refuses switches to a mind girl: the cancelled-event bridge overrules it.
        NeoForge.EVENT_BUS.addListener(LivingChangeTargetEvent.class,
                e -> e.setCanceled(e.getNewAboutToBeSetTarget() instanceof HumanoidMindEntity));
        host.tick(40);
        assertSame(near, ua.getTarget());
        assertSame(girlB, pulled.getTarget());
    }
}
