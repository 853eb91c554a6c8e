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
    Mob protoA, protoB;
    UUID a, b;

    @BeforeEach
    void boot() {
        host = StandInHost.boot(dir);
        level = host.overworld();
        protoA = spawn("proto", 5, 0);
        protoB = spawn("proto", 200, 0);
        a = MindIdentityManager.ensureMindId(protoA);
        b = MindIdentityManager.ensureMindId(protoB);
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

    MultiMindWorldData multi() {
        return MultiMindWorldData.get(level);
    }

    void relate(MindRelationEvent.Type type, int times) {
        for (int i = 0; i < times; i++) {
            multi().applyRelationEvent(new MindRelationEvent(type, a, b, null, level.getGameTime()), MindConflictTuning.fromConfig());
        }
    }

    MindRelationState state() {
        return MindConflictManager.relationState(level, a, b);
    }

    @Test
    void serverStartKeepsSavedRelationsAndRebuildsContext() {
        relate(MindRelationEvent.Type.CORE_DESTROYED, 2);
        host.saveAndReload();
        MindRelationContextCache.clearAll();
        host.startServer();
        assertEquals(MindRelationState.CONFLICT, state());
        assertTrue(MindRelationContextCache.get(a).contains("交战"), MindRelationContextCache.get(a));
    }

    @Test
    void relationChangesAreAnnouncedOnceToTheRightAudience() throws InterruptedException {
        try (ChatCompletionServer chat = ChatCompletionServer.start()) {
            HiveConfig.ENABLE_AI.set(true);
            HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
            HiveConfig.API_URL.set(chat.url());
            HiveConfig.API_KEY.set("k");
            HiveWorldData hive = HiveWorldData.get(level);
            hive.setAffection(a, host.addPlayer("pa").getUUID(), 60);
            hive.setAffection(b, host.addPlayer("pb").getUUID(), 60);
            relate(MindRelationEvent.Type.UNIT_ATTACK, 1);
            host.tick(80);
            relate(MindRelationEvent.Type.CORE_DESTROYED, 2);
            host.tick(80);
            host.saveAndReload();
            host.startServer();
            host.tick(80);
            for (int i = 0; i < 100 && chat.requests().size() < 3; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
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
        relate(MindRelationEvent.Type.CORE_DESTROYED, 2);
        ua.setTarget(ub);
        assertSame(ub, ua.getTarget());
        ServerPlayer player = host.addPlayer("p");
        HiveWorldData.get(level).setAffection(a, player.getUUID(), 100);
        ua.setTarget(player);
        assertSame(ub, ua.getTarget());
    }

    @Test
    void crossMindDamageRaisesTensionAndScalesMindGirlDamage() {
        Mob ua = unit(a, 0, 5), ally = unit(a, 0, 6), ub = unit(b, 0, 8);
        float health = ally.getHealth();
        ally.hurt(level.damageSources().mobAttack(ua), 4);
        assertEquals(health, ally.getHealth());
        ub.hurt(level.damageSources().mobAttack(ua), 1);
        assertEquals(MindRelationState.UNEASY, state());
        HumanoidMindEntity girl = SporeAIMod.HUMANOID_MIND.get().create(level);
        girl.moveTo(0, 64, 9, 0, 0);
        MindIdentityManager.setMindId(girl, b);
        level.addFreshEntity(girl);
        float girlHealth = girl.getHealth();
        ServerPlayer pa = host.addPlayer("pa"), pb = host.addPlayer("pb");
        HiveWorldData.get(level).setAffection(a, pa.getUUID(), 60);
        HiveWorldData.get(level).setAffection(b, pb.getUUID(), 60);
        girl.hurt(level.damageSources().mobAttack(ua), 10);
        assertEquals(girlHealth - 4, girl.getHealth(), 0.001);
        assertEquals(17, multi().getRelation(a, b).tension(), 0.001);
        var conflict = host.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("spore_ai", "same_root_conflict"));
        assertTrue(pa.getAdvancements().getOrStartProgress(conflict).isDone());
        assertTrue(pb.getAdvancements().getOrStartProgress(conflict).isDone());
    }

    @Test
    void deathsAreRelationEventsAndPlayerSiding() {
        relate(MindRelationEvent.Type.CORE_ATTACK, 3);
        ServerPlayer player = host.addPlayer("p");
        Mob ub = unit(b, 0, 8);
        ub.hurt(level.damageSources().playerAttack(player), 1000);
        assertEquals(44, multi().getRelation(a, b).tension(), 0.001);
        assertTrue(MindAchievementWorldData.get(level).hasSided(player.getUUID(), a, b));
        unit(b, 0, 9).hurt(level.damageSources().mobAttack(unit(a, 0, 10)), 1000);
        assertEquals(44 + 2 + 5, multi().getRelation(a, b).tension(), 0.001);
    }

    @Test
    void relationTickTerritoryTruceAndConflictsOff() {
        Mob intruder = unit(a, 190, 0);
        host.tick(100);
        assertEquals(MindRelationEvent.Type.TERRITORY_INCURSION, multi().getRelation(a, b).majorEvents().get(0).type());
        intruder.discard();
        relate(MindRelationEvent.Type.CORE_DESTROYED, 2);
        host.tick(1200 * 5 + 40);
        assertEquals(MindRelationState.TRUCE, state());
        host.tick(1200 * 10 + 40);
        assertEquals(MindRelationState.NEUTRAL, state());
        relate(MindRelationEvent.Type.CORE_DESTROYED, 2);
        Mob ua = unit(a, 0, 5), ub = unit(b, 0, 8);
        ua.setTarget(ub);
        MultiMindConfig.CONFLICT_ENABLED.set(false);
        host.tick(40);
        assertNull(ua.getTarget());
    }

    @Test
    void idleUnitsEngageRivalsInConflict() {
        relate(MindRelationEvent.Type.CORE_DESTROYED, 2);
        Mob ua = unit(a, 0, 5);
        unit(b, 0, 30);
        Mob near = unit(b, 0, 12);
        host.tick(40);
        assertSame(near, ua.getTarget());
    }
}
