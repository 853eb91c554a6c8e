/*
 * Pure rules for conflict between two minds: an order-independent key for a pair, whether an
 * attack is allowed, and which relation state a tension value falls in.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindConflictRules {
    private MindConflictRules() {
    }

    public static boolean canAttack(UUID attacker, UUID target, MindRelationState state, boolean borderDefense) {
        return !pairKey(attacker, target).isEmpty() && (state == MindRelationState.CONFLICT || borderDefense);
    }

    public static String pairKey(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) {
            return "";
        }
        String a = first.toString();
        String b = second.toString();
        // Sorting the two strings gives (a, b) and (b, a) the same key.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    static MindRelationState stateForTension(double tension, MindConflictTuning tuning) {
        // Thresholds are checked from war down; with hostile 30 and war 70, tension 50 gives
        // HOSTILE.
        return tension >= tuning.warThreshold() ? MindRelationState.CONFLICT
                : tension >= tuning.hostileThreshold() ? MindRelationState.HOSTILE
                : tension > 0.0D ? MindRelationState.UNEASY : MindRelationState.NEUTRAL;
    }
}
