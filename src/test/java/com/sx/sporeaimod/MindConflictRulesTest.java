package com.sx.sporeaimod;

import static com.sx.sporeaimod.MindRelationDialogueDispatchRules.decisionFor;
import static com.sx.sporeaimod.MindRelationState.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sx.sporeaimod.MindAttentionTracker.AttentionKind;
import com.sx.sporeaimod.MindAttentionTracker.JealousyDelta;
import com.sx.sporeaimod.MindRelationDialogueDispatchRules.Audience;
import com.sx.sporeaimod.MindRelationEvent.Type;
import org.junit.jupiter.api.Test;

/** The rules the relation jobs rest on. */
class MindConflictRulesTest {
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);
    static final MindConflictTuning TUNING =
            new MindConflictTuning(true, true, true, true, true, 0.5, 24, 48, 2.0, 5, 15, 30, 10);

    static MindRelationRecord hit(MindRelationRecord record, Type type, long time) {
        return record.withEvent(new MindRelationEvent(type, A, B, null, time), TUNING);
    }

    @Test
    void canAttackOnlyInConflictOrBorderDefenseAndPairKeyIgnoresOrder() {
        assertFalse(MindConflictRules.canAttack(A, A, CONFLICT, true));
        assertFalse(MindConflictRules.canAttack(null, B, CONFLICT, true));
        assertFalse(MindConflictRules.canAttack(A, B, HOSTILE, false));
        assertTrue(MindConflictRules.canAttack(A, B, HOSTILE, true));
        assertTrue(MindConflictRules.canAttack(A, B, CONFLICT, false));
        assertEquals(MindConflictRules.pairKey(A, B), MindConflictRules.pairKey(B, A));
        assertEquals("", MindConflictRules.pairKey(A, A));
        assertEquals("", MindConflictRules.pairKey(A, null));
    }

    @Test
    void stateFollowsTensionThresholds() {
        MindRelationRecord r = hit(MindRelationRecord.neutral(B, A, 0), Type.UNIT_ATTACK, 1);
        assertEquals(UNEASY, r.state());
        r = hit(hit(r, Type.MIND_GIRL_ATTACK, 2), Type.MIND_GIRL_ATTACK, 3);
        assertEquals(HOSTILE, r.state());
        assertEquals(16, r.tension(), 1e-9);
        r = hit(r, Type.CORE_DESTROYED, 4);
        assertEquals(CONFLICT, r.state());
        assertEquals(4, r.stateSince());
        assertEquals(4, r.majorEvents().size());
        // A running conflict outlasts its tension until it times out.
        assertEquals(CONFLICT, hit(r.tick(TUNING, 5, 1200L * 100), Type.UNIT_ATTACK, 6).state());
    }

    @Test
    void conflictTimesOutIntoTruceThenNeutral() {
        MindRelationRecord r = hit(hit(MindRelationRecord.neutral(A, B, 0), Type.CORE_DESTROYED, 0), Type.CORE_DESTROYED, 0);
        assertEquals(CONFLICT, r.tick(TUNING, 5 * 1200 - 1, 40).state());
        r = r.tick(TUNING, 5 * 1200, 40);
        assertEquals(TRUCE, r.state());
        r = hit(r, Type.CORE_DESTROYED, 6000 + 10 * 1200 - 1);
        assertEquals(TRUCE, r.state());
        r = r.tick(TUNING, 6000 + 10 * 1200, 40);
        assertEquals(NEUTRAL, r.state());
        assertEquals(0, r.tension());
        MindRelationRecord hostile = hit(hit(MindRelationRecord.neutral(A, B, 0), Type.MIND_GIRL_ATTACK, 0), Type.MIND_GIRL_ATTACK, 0);
        assertEquals(UNEASY, hostile.tick(TUNING, 1200, 1200).state());
    }

    @Test
    void dispatchAudience() {
        MindRelationRecord r = hit(MindRelationRecord.neutral(A, B, 0), Type.UNIT_ATTACK, 1);
        var rise = decisionFor(r, NEUTRAL, UNEASY);
        assertEquals(Audience.TARGET_ONLY, rise.audience());
        assertEquals(B, rise.targetOnlyMindId());
        assertEquals(Audience.BOTH, decisionFor(r, HOSTILE, CONFLICT).audience());
        assertEquals(Audience.BOTH, decisionFor(r, TRUCE, NEUTRAL).audience());
        assertEquals(Audience.NONE, decisionFor(r, HOSTILE, UNEASY).audience());
    }

    @Test
    void jealousyIsTheGapToTheMostAttendedMindOncePerSettlement() {
        MindAttentionTracker tracker = MindAttentionTracker.global();
        tracker.clearAll();
        tracker.record(C, A, AttentionKind.CHAT, 1);
        tracker.record(C, B, AttentionKind.PROTECTED, 2);
        Map<UUID, JealousyDelta> deltas = tracker.computeJealousy(C, Set.of(A, B, C), 3);
        assertEquals(Map.of(A, new JealousyDelta(A, B, 2.0), C, new JealousyDelta(C, B, 3.0)), deltas);
        assertTrue(tracker.computeJealousy(C, Set.of(A, B), 4).isEmpty());
    }
}
