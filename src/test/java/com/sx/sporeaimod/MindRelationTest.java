package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindConflictRules.*;
import static com.sx.sporeaimod.MindRelationDialogueDispatchRules.decisionFor;
import static com.sx.sporeaimod.MindRelationEvent.Type.*;
import static com.sx.sporeaimod.MindRelationState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sx.sporeaimod.MindAttentionTracker.AttentionKind;
import com.sx.sporeaimod.MindAttentionTracker.JealousyDelta;
import com.sx.sporeaimod.MindRelationDialogueDispatchRules.Audience;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.ChatCompletionServer;
import stubhost.StandInHost;

class MindRelationTest {
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    HiveWorldData hive;
    UUID a, b;

    @BeforeEach
    void boot() {
        host = StandInHost.boot(dir);
        level = host.overworld();
        hive = HiveWorldData.get(level);
        a = MindIdentityManager.ensureMindId(spawn("proto", 5, 0));
        b = MindIdentityManager.ensureMindId(spawn("proto", 200, 0));
        host.startServer();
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

    ServerPlayer player(UUID mind, double affection) {
        ServerPlayer player = host.addPlayer("p" + mind);
        hive.setAffection(mind, player.getUUID(), affection);
        return player;
    }

    boolean done(ServerPlayer player, String advancement) {
        return player.getAdvancements().getOrStartProgress(host.server().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("spore_ai", advancement))).isDone();
    }

    void relate(MindRelationEvent.Type type, int times) {
        for (int i = 0; i < times; i++) {
            relations().applyRelationEvent(new MindRelationEvent(type, a, b, null, level.getGameTime()), MindConflictTuning.fromConfig());
        }
    }

    MultiMindWorldData relations() {
        return MultiMindWorldData.get(level);
    }

    MindRelationRecord relation() {
        return relations().getRelation(a, b);
    }

    @Test
    void relationChangesAreAnnouncedOnceToTheRightAudienceAcrossARestart() throws InterruptedException {
        try (ChatCompletionServer chat = ChatCompletionServer.start()) {
            HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
            HiveConfig.API_URL.set(chat.url());
            HiveConfig.API_KEY.set("k");
            var pa = player(a, 60);
            player(b, 60);
            relate(UNIT_ATTACK, 1);
            host.tick(80);
            relate(CORE_DESTROYED, 2);
            host.tick(80);
            host.saveAndReload();
            MindRelationContextCache.clearAll();
            host.startServer();
            assertTrue(MindRelationContextCache.get(a).contains("交战"));
            host.tick(80);
            HivemindAIController.enqueueMindRelationEvent(pa, a, "END");
            for (int i = 0; i < 200 && chat.requests().stream().noneMatch(r -> r.contains("END")); i++) {
                Thread.sleep(50);
            }
            Pattern said = Pattern.compile("心智「(.+?)」[\\s\\S]*变为 (\\S\\S)");
            String nameA = hive.getMindName(a), nameB = hive.getMindName(b);
            assertEquals(Stream.of(nameA + "交战", nameB + "交战", nameB + "戒备").sorted().toList(), chat.requests().stream()
                    .map(said::matcher).filter(Matcher::find).map(m -> m.group(1) + m.group(2)).sorted().toList());
        }
    }

    @Test
    void targetingFollowsRelationAndProtection() {
        Mob ua = unit(a, 0, 5), ally = unit(a, 0, 6), ub = unit(b, 0, 8);
        ua.setTarget(ally);
        ua.setTarget(ub);
        assertNull(ua.getTarget());
        relate(CORE_ATTACK, 3);
        ua.setTarget(ub);
        assertSame(ub, ua.getTarget());
        ua.setTarget(player(a, 100));
        assertSame(ub, ua.getTarget());
    }

    @Test
    void protectedPlayerIsSparedAndOtherProtectorsDefend() {
        var girl = girl(null, 2);
        UUID c = MindIdentityManager.ensureMindId(girl);
        var player = player(c, 100);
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
        var girl = girl(b, 9);
        health = girl.getHealth();
        ServerPlayer pa = player(a, 60), pb = player(b, 60);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> e.setCanceled(true));
        girl.hurt(level.damageSources().mobAttack(ua), 10);
        assertEquals(health - 4, girl.getHealth(), 0.001);
        assertEquals(17, relation().tension(), 0.001);
        assertTrue(done(pa, "same_root_conflict") && done(pb, "same_root_conflict"));
    }

    @Test
    void deathsAreRelationEventsAndPlayerSiding() {
        relate(CORE_ATTACK, 5);
        var player = player(a, 50);
        Mob ua = unit(a, 0, 10);
        unit(b, 0, 8).hurt(level.damageSources().playerAttack(player), 1000);
        assertTrue(MindAchievementWorldData.get(level).hasSided(player.getUUID(), a, b));
        unit(b, 0, 9).hurt(level.damageSources().mobAttack(ua), 1000);
        assertEquals(60 + 8 + 2 + 5, relation().tension(), 0.001);
        assertTrue(done(player, "war_unit_kill"));
        ((Mob) MindIdentityManager.findMindEntity(host.server(), b)).hurt(level.damageSources().mobAttack(ua), 1000);
        assertEquals(100, relation().tension(), 0.001);
        assertTrue(relations().getWarCampaigns().isEmpty());
    }

    @Test
    void relationTickTerritoryTruceAndConflictsOff() {
        Mob intruder = unit(a, 190, 0);
        host.tick(100);
        assertEquals(TERRITORY_INCURSION, relation().majorEvents().get(0).type());
        intruder.discard();
        Mob ua = unit(a, 100, 5), ub = unit(b, 100, 0);
        relate(CORE_DESTROYED, 2);
        ua.setTarget(ub);
        host.tick(1200 * 5 + 40);
        assertEquals(TRUCE, relation().state());
        assertNull(ua.getTarget());
        host.tick(1200 * 10 + 40);
        assertEquals(NEUTRAL, relation().state());
        relate(CORE_DESTROYED, 2);
        ua.setTarget(ub);
        MultiMindConfig.CONFLICT_ENABLED.set(false);
        host.tick(40);
        assertNull(ua.getTarget());
    }

    @Test
    void jealousyIsSettledEveryMinute() {
        var player = player(a, 10);
        hive.setAffection(b, player.getUUID(), 10);
        host.chat(player, "hi");
        host.tick(1200);
        assertEquals(new MindRelationEvent(PLAYER_SIDED, a, b, player.getUUID(), 1200), relation().majorEvents().get(0));
    }

    @Test
    void idleUnitsEngageRivalsInConflict() {
        relate(CORE_DESTROYED, 2);
        Mob ua = unit(a, 0, 5), near = unit(b, 0, 12), pulled = unit(a, 0, -50);
        unit(b, 0, 30);
        var girlB = girl(b, -80);
        NeoForge.EVENT_BUS.addListener(LivingChangeTargetEvent.class,
                e -> e.setCanceled(e.getNewAboutToBeSetTarget() instanceof HumanoidMindEntity));
        host.tick(40);
        assertSame(near, ua.getTarget());
        assertSame(girlB, pulled.getTarget());
    }

    static final MindConflictTuning TUNING = new MindConflictTuning(true, true, true, true, true, 0.5, 24, 48, 2, 5, 15, 30, 10);

    MindRelationRecord hit(MindRelationRecord record, MindRelationEvent.Type type, long time) {
        return record.withEvent(new MindRelationEvent(type, a, b, null, time), TUNING);
    }

    @Test
    void rulesForAttackPairsTensionDispatchAndJealousy() {
        assertFalse(canAttack(a, a, CONFLICT, true));
        assertFalse(canAttack(a, b, HOSTILE, false));
        assertTrue(canAttack(a, b, HOSTILE, true));
        assertTrue(canAttack(a, b, CONFLICT, false));
        assertEquals(pairKey(a, b), pairKey(b, a));
        assertEquals("", pairKey(a, a));

        var r = hit(MindRelationRecord.neutral(b, a, 0), UNIT_ATTACK, 1);
        assertEquals(Audience.BOTH, decisionFor(r, TRUCE, NEUTRAL).audience());
        assertEquals(Audience.NONE, decisionFor(r, HOSTILE, UNEASY).audience());
        r = hit(hit(r, MIND_GIRL_ATTACK, 2), MIND_GIRL_ATTACK, 3);
        assertEquals(HOSTILE, r.state());
        assertEquals(UNEASY, r.tick(TUNING, 1200, 1200).state());
        r = hit(r, CORE_DESTROYED, 4);
        assertEquals(CONFLICT, r.state());
        // A conflict outlasts its tension, a young truce new events.
        assertEquals(CONFLICT, hit(r.tick(TUNING, 5, 1200 * 100), UNIT_ATTACK, 6).state());
        assertEquals(TRUCE, hit(r.tick(TUNING, 6004, 40), CORE_DESTROYED, 6005).state());

        var tracker = MindAttentionTracker.global();
        UUID c = new UUID(0, 3);
        tracker.clearAll();
        tracker.record(c, a, AttentionKind.CHAT, 1);
        tracker.record(c, b, AttentionKind.PROTECTED, 2);
        assertEquals(Map.of(a, new JealousyDelta(a, b, 2), c, new JealousyDelta(c, b, 3)), tracker.computeJealousy(c, Set.of(a, b, c), 3));
        assertTrue(tracker.computeJealousy(c, Set.of(a, b), 4).isEmpty());
    }
}
