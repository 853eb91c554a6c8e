package com.sx.sporeaimod;

import java.util.List;

public record WarTuning(
        boolean warCalamitiesEnabled, int phaseMinutes, List<Integer> militaryNutrientThresholds,
        boolean advancedCustomUnitTiersEnabled, List<String> customTier1Units, List<String> customTier2Units,
        List<String> customTier3Units, List<String> customTier4Units, List<String> customTier5Units) {
    public static WarTuning defaults() {
        return new WarTuning(true, 3, List.of(20, 100, 250, 600, 1000), false,
                List.of(), List.of(), List.of(), List.of(), List.of());
    }

    public static WarTuning fromConfig() {
        return new WarTuning(
                MultiMindConfig.WAR_CALAMITIES_ENABLED.get(), MultiMindConfig.WAR_PHASE_MINUTES.get(),
                MultiMindConfig.WAR_NUTRIENT_THRESHOLDS.get().stream().map(Number::intValue).toList(),
                MultiMindConfig.WAR_CUSTOM_TIERS_ENABLED.get(),
                List.copyOf(MultiMindConfig.WAR_CUSTOM_TIER_1_UNITS.get()),
                List.copyOf(MultiMindConfig.WAR_CUSTOM_TIER_2_UNITS.get()),
                List.copyOf(MultiMindConfig.WAR_CUSTOM_TIER_3_UNITS.get()),
                List.copyOf(MultiMindConfig.WAR_CUSTOM_TIER_4_UNITS.get()),
                List.copyOf(MultiMindConfig.WAR_CUSTOM_TIER_5_UNITS.get()));
    }
}
