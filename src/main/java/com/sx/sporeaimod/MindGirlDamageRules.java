/*
 * Scales damage only for spore attacks between two distinct, non-null minds; any other case
 * returns the amount unchanged.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindGirlDamageRules {
    private MindGirlDamageRules() {
    }

    public static float scaleNormalDamage(float amount, UUID sourceMind, UUID targetMind, boolean spore, double multiplier) {
        return spore && !MindConflictRules.pairKey(sourceMind, targetMind).isEmpty() ? (float) (amount * multiplier) : amount;
    }
}
