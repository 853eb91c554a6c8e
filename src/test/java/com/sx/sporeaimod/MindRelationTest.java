/*
 * Tests relations between minds a (proto at x = 5) and b (proto at x = 200), both in the running
 * host and against the pure rule classes. Relation events are applied directly to world data,
 * units are marked as deployed, damage comes from mob-attack sources, and time passes by host
 * ticks. Covers announcements across a restart, target filtering by relation and protection,
 * cross-mind damage and tension, deaths and player siding, tick-driven territory, truce and
 * toggling conflict off, jealousy settlement, idle units engaging, and the rule helpers.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindConflictRules.*;
import static com.sx.sporeaimod.MindRelationDialogueDispatchRules.*;
import static com.sx.sporeaimod.MindRelationEvent.Type.*;
import static com.sx.sporeaimod.MindRelationState.*;
import static com.sx.sporeaimod.MindIdentityManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.MindAttentionTracker.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.*;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.*;
import org.junit.jupiter.api.*;

class MindRelationTest extends HostTest {
    /**
     * Fixed tuning for the pure rule checks, so they do not depend on config values.
     */
    static final MindConflictTuning TUNING = new MindConflictTuning(true, true, true, true, true, 0.5, 24, 48, 2, 5, 15, 30, 10);
    UUID a, b;

    @BeforeEach
    void boot() {
        a = ensureMindId(spawn("proto", 5, 0));
        b = ensureMindId(spawn("proto", 200, 0));
        host.startServer();
    }

    Mob unit(UUID mind, double x, double z) {
        Mob mob = spawn("brute", x, z);
        MindAffiliationManager.markDeployed(mob, mind);
        return mob;
    }

    HumanoidMindEntity girl(UUID mind, double z) {
        HumanoidMindEntity girl = SporeAIMod.HUMANOID_MIND.get().create(level);
        girl.moveTo(0, 64, z, 0, 0);
        setMindId(girl, mind);
        level.addFreshEntity(girl);
        return girl;
    }

    ServerPlayer player(UUID mind, double affection) {
        ServerPlayer player = host.addPlayer("p" + mind);
        hive().setAffection(mind, player.getUUID(), affection);
        return player;
    }

    /**
     * Applies the same a-b event the given number of times, using config tuning and the current
     * game time.
     */
    void relate(MindRelationEvent.Type type, int times) {
        for (int i = 0; i < times; i++) {
            multi().applyRelationEvent(new MindRelationEvent(type, a, b, null, level.getGameTime()), MindConflictTuning.fromConfig());
        }
    }

    void hurt(LivingEntity target, LivingEntity attacker, float amount) {
        target.hurt(level.damageSources().mobAttack(attacker), amount);
    }

    MindRelationRecord relation() { return multi().getRelation(a, b); }

    @Test
    void relationChangesAreAnnouncedOnceToTheRightAudienceAcrossARestart() throws InterruptedException {
        startChat();
        var pa = player(a, 60);
        player(b, 60);
        relate(UNIT_ATTACK, 1);
        // Ticks between events give the announcements time to go out before the next change.
        host.tick(80);
        relate(CORE_DESTROYED, 2);
        host.tick(80);
        host.saveAndReload();
        // The cache is cleared before the restart, so the check below proves the relation context
        // is rebuilt from saved data.
        MindRelationContextCache.clearAll();
        host.startServer();
        assertTrue(MindRelationContextCache.get(a).contains("交战"));
        host.tick(80);
        // END is a marker: once a request containing it arrives, every earlier announcement must
        // have been sent.
        HivemindAIController.enqueueMindRelationEvent(pa, a, "END");
        for (int i = 0; i < 200 && chat.requests().stream().noneMatch(r -> r.contains("END")); i++) Thread.sleep(50);
        // Captures the mind name in 「」 and the two-character state after 变为; the sorted name-state
        // pairs must be exactly these three, so no change is announced twice after the restart.
        Pattern said = Pattern.compile("心智「(.+?)」[\\s\\S]*变为 (\\S\\S)");
        String nameA = hive().getMindName(a), nameB = hive().getMindName(b);
        assertEquals(Stream.of(nameA + "交战", nameB + "交战", nameB + "戒备").sorted().toList(), chat.requests().stream()
                .map(said::matcher).filter(Matcher::find).map(m -> m.group(1) + m.group(2)).sorted().toList());
    }

    @Test
    void targetingFollowsRelationAndProtection() {
        Mob ua = unit(a, 0, 5), ally = unit(a, 0, 6), ub = unit(b, 0, 8);
        ua.setTarget(ally);
        // A unit cannot target an ally of its own mind, nor a unit of b while they are neutral;
        // after three core attacks it can.
        ua.setTarget(ub);
        assertNull(ua.getTarget());
        relate(CORE_ATTACK, 3);
        ua.setTarget(ub);
        assertSame(ub, ua.getTarget());
        // A player with affection 100 for the unit's mind is refused as a target, and the existing
        // target is kept.
        ua.setTarget(player(a, 100));
        assertSame(ub, ua.getTarget());
    }

    @Test
    void protectedPlayerIsSparedAndOtherProtectorsDefend() {
        UUID c = new UUID(0, 3);
        var girl = girl(c, 2);
        hive().registerMind(c, girl);
        var player = player(c, 100);
        Mob helper = unit(c, 0, 3), ub = unit(b, 0, 8);
        // The helper's own hit on the player it protects deals no damage; after two hits from b's
        // unit, both the helper and the mind girl target that unit and the player gets one
        // message.
        markHelper(helper, player);
        float health = player.getHealth();
        hurt(player, helper, 5);
        assertEquals(health, player.getHealth());
        hurt(player, ub, 1);
        hurt(player, ub, 1);
        assertSame(ub, helper.getTarget());
        assertSame(ub, girl.getTarget());
        assertEquals(1, player.sentMessages().size());
    }

    @Test
    void crossMindDamageRaisesTensionAndScalesMindGirlDamage() {
        Mob ua = unit(a, 0, 5), ally = unit(a, 0, 6), ub = unit(b, 0, 8);
        float health = ally.getHealth();
        // Damage between units of the same mind is cancelled.
        hurt(ally, ua, 4);
        assertEquals(health, ally.getHealth());
        hurt(ub, ua, 1);
        var girl = girl(b, 9);
        health = girl.getHealth();
        ServerPlayer pa = player(a, 60), pb = player(b, 60);
        // The girl still loses 4 from a hit of 10 although this listener cancels every
        // incoming-damage event; tension then stands at 17.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> e.setCanceled(true));
        hurt(girl, ua, 10);
        assertEquals(health - 4, girl.getHealth(), 0.001);
        assertEquals(17, relation().tension(), 0.001);
        assertTrue(granted(pa, "same_root_conflict") && granted(pb, "same_root_conflict"));
    }

    @Test
    void deathsAreRelationEventsAndPlayerSiding() {
        relate(CORE_ATTACK, 5);
        var player = player(a, 50);
        Mob ua = unit(a, 0, 10);
        // The player's kill of b's unit records the player as siding with a against b.
        unit(b, 0, 8).hurt(level.damageSources().playerAttack(player), 1000);
        assertTrue(MindAchievementWorldData.get(level).hasSided(player.getUUID(), a, b));
        hurt(unit(b, 0, 9), ua, 1000);
        // Five core attacks plus the two kills bring tension to 75; killing b's core then sets it
        // to 100.
        assertEquals(60 + 8 + 2 + 5, relation().tension(), 0.001);
        assertTrue(granted(player, "war_unit_kill"));
        hurt((Mob) findMindEntity(host.server(), b), ua, 1000);
        assertEquals(100, relation().tension(), 0.001);
    }

    @Test
    void relationTickTerritoryTruceAndConflictsOff() {
        // A unit 10 blocks from b's core is recorded as a territory incursion within 100 ticks.
        Mob intruder = unit(a, 190, 0);
        host.tick(100);
        assertEquals(TERRITORY_INCURSION, relation().majorEvents().get(0).type());
        intruder.discard();
        Mob ua = unit(a, 100, 5), ub = unit(b, 100, 0);
        relate(CORE_DESTROYED, 2);
        ua.setTarget(ub);
        // 1200 ticks is one minute at 20 ticks per second: after 5 minutes plus 40 ticks the
        // conflict becomes a truce and targets are cleared, and after 10 more it is neutral.
        host.tick(1200 * 5 + 40);
        assertEquals(TRUCE, relation().state());
        assertNull(ua.getTarget());
        host.tick(1200 * 10 + 40);
        assertEquals(NEUTRAL, relation().state());
        relate(CORE_DESTROYED, 2);
        ua.setTarget(ub);
        // Turning conflict off clears a rival target within 40 ticks.
        MultiMindConfig.CONFLICT_ENABLED.set(false);
        host.tick(40);
        assertNull(ua.getTarget());
    }

    @Test
    void jealousyIsSettledEveryMinute() {
        var player = player(a, 10);
        hive().setAffection(b, player.getUUID(), 10);
        host.chat(player, "hi");
        // The player holds 10 affection with both minds; after a minute a PLAYER_SIDED event
        // stamped 1200 is recorded.
        host.tick(1200);
        assertEquals(new MindRelationEvent(PLAYER_SIDED, a, b, player.getUUID(), 1200), relation().majorEvents().get(0));
    }

    @Test
    void idleUnitsEngageRivalsInConflict() {
        // In conflict an idle unit takes the nearer rival (12 blocks, not 30), and a unit at z =
        // -50 takes b's girl at -80 even though this listener cancels target changes to a humanoid
        // mind.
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

    /**
     * Returns the record after the event, using the fixed TUNING.
     */
    MindRelationRecord hit(MindRelationRecord record, MindRelationEvent.Type type, long time) {
        return record.withEvent(new MindRelationEvent(type, a, b, null, time), TUNING);
    }

    @Test
    void rulesForAttackPairsTensionDispatchAndJealousy() {
        // A mind never attacks itself, HOSTILE needs the flag to be true, and CONFLICT allows
        // attacks without it.
        assertFalse(canAttack(a, a, CONFLICT, true));
        assertFalse(canAttack(a, b, HOSTILE, false));
        assertTrue(canAttack(a, b, HOSTILE, true) && canAttack(a, b, CONFLICT, false));
        // The pair key is the same in either order and empty for a mind paired with itself.
        assertEquals(pairKey(a, b), pairKey(b, a));
        assertEquals("", pairKey(a, a));

        // After one unit attack, a TRUCE-to-NEUTRAL change is announced to both sides, and
        // HOSTILE-to-UNEASY to neither.
        var r = hit(MindRelationRecord.neutral(b, a, 0), UNIT_ATTACK, 1);
        assertEquals(Audience.BOTH, decisionFor(r, TRUCE, NEUTRAL).audience());
        assertEquals(Audience.NONE, decisionFor(r, HOSTILE, UNEASY).audience());
        // Two mind-girl attacks make the pair HOSTILE, a minute of ticking eases it to UNEASY, and
        // a core destruction makes it CONFLICT.
        r = hit(hit(r, MIND_GIRL_ATTACK, 2), MIND_GIRL_ATTACK, 3);
        assertEquals(HOSTILE, r.state());
        assertEquals(UNEASY, r.tick(TUNING, 1200, 1200).state());
        r = hit(r, CORE_DESTROYED, 4);
        assertEquals(CONFLICT, r.state());
        // The record is ticked with two sets of arguments before a further event: one leaves it in
        // CONFLICT, the other in TRUCE.
        assertEquals(CONFLICT, hit(r.tick(TUNING, 5, 1200 * 100), UNIT_ATTACK, 6).state());
        assertEquals(TRUCE, hit(r.tick(TUNING, 6004, 40), CORE_DESTROYED, 6005).state());

        var tracker = MindAttentionTracker.global();
        UUID c = new UUID(0, 3);
        // The tracker is a global singleton, so it is cleared before recording c's attention to a
        // by chat and to b by protection.
        tracker.clearAll();
        tracker.record(c, a, AttentionKind.CHAT, 1);
        tracker.record(c, b, AttentionKind.PROTECTED, 2);
        // At time 3 over {a, b, c} both a and c get a delta toward b; over {a, b} at time 4 there
        // is none.
        assertEquals(Map.of(a, new JealousyDelta(a, b, 2), c, new JealousyDelta(c, b, 3)), tracker.computeJealousy(c, Set.of(a, b, c), 3));
        assertTrue(tracker.computeJealousy(c, Set.of(a, b), 4).isEmpty());
    }
}
