package com.sx.sporeaimod;

import java.util.List;

public final class WarMilitaryTierRules {
    private static final WarMilitaryTier[] TIERS = WarMilitaryTier.values();

    private WarMilitaryTierRules() {
    }

    public static WarMilitaryTier phaseTier(WarPhase phase) {
        return phase == null ? WarMilitaryTier.NONE : TIERS[phase.ordinal() + 1];
    }

    public static WarMilitaryTier nutrientTier(int points, WarTuning tuning) {
        List<Integer> thresholds = tuning.militaryNutrientThresholds();
        WarMilitaryTier result = WarMilitaryTier.NONE;
        for (int i = 0; i < Math.min(5, thresholds.size()); i++) {
            if (points >= thresholds.get(i)) {
                result = TIERS[i + 1];
            }
        }
        return result;
    }
}
