package com.sx.sporeaimod;

import java.util.UUID;

public final class MindConflictRules {
    private MindConflictRules() {
    }

    /**
     * Units of one mind may attack another mind's only in CONFLICT, or as border defense.
     */
    public static boolean canAttack(UUID attacker, UUID target, MindRelationState state, boolean borderDefense) {
        if (attacker == null || target == null || attacker.equals(target)) {
            return false;
        }
        return state == MindRelationState.CONFLICT || borderDefense;
    }

    /**
     * One key per unordered pair: the two ids in sorted order; "" for a null or self pair.
     */
    public static String pairKey(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) {
            return "";
        }
        String a = first.toString();
        String b = second.toString();
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /**
     * The state that a tension stands for: CONFLICT from warThreshold, HOSTILE from
     * hostileThreshold, UNEASY above 0.
     */
    static MindRelationState stateForTension(double tension, MindConflictTuning tuning) {
        if (tension >= tuning.warThreshold()) {
            return MindRelationState.CONFLICT;
        }
        if (tension >= tuning.hostileThreshold()) {
            return MindRelationState.HOSTILE;
        }
        return tension > 0.0D ? MindRelationState.UNEASY : MindRelationState.NEUTRAL;
    }
}
