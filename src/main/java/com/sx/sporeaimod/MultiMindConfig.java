/*
 * Builds the spec for the separate multimind config file: a top-level damage multiplier, then a
 * Conflict section and a War section. Static initializers run in textual order, so the push and
 * pop calls inside the field initializers and the static block set the nesting of the sections.
 * SPEC is declared last, so it is built only after every value has been defined.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MultiMindConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = BUILDER
            .defineInRange("mindGirlSporeDamageMultiplier", 0.4D, 0.0D, 10.0D);

    /**
     * push opens the Conflict section, and every define after it lands inside that section until
     * the pop on the War line.
     */
    public static final ModConfigSpec.BooleanValue CONFLICT_ENABLED = BUILDER.push("Conflict").define("enabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_JEALOUSY_ENABLED = BUILDER.define("jealousyEnabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_TERRITORY_ENABLED = BUILDER
            .define("territoryEnabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_DIALOGUE_ENABLED = BUILDER.define("dialogueEnabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_HOSTILE_BORDER_DEFENSE = BUILDER
            .define("hostileBorderDefense", true);
    public static final ModConfigSpec.DoubleValue CONFLICT_INTENSITY = BUILDER
            .defineInRange("intensity", 1.0D, 0.0D, 5.0D);
    /**
     * The core radius and the warning radius have independent ranges; the warning radius is the
     * one MindTerritoryTracker scans with.
     */
    public static final ModConfigSpec.DoubleValue CONFLICT_CORE_RADIUS = BUILDER
            .defineInRange("coreRadius", 24.0D, 4.0D, 128.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_WARNING_RADIUS = BUILDER
            .defineInRange("warningRadius", 48.0D, 8.0D, 256.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_TENSION_DECAY_PER_MINUTE = BUILDER
            .defineInRange("tensionDecayPerMinute", 2.0D, 0.0D, 100.0D);
    /**
     * The timeout counts from the last event: 5 minutes means 6000 ticks of quiet before CONFLICT
     * turns into TRUCE.
     */
    public static final ModConfigSpec.IntValue CONFLICT_TIMEOUT_MINUTES = BUILDER
            .defineInRange("conflictTimeoutMinutes", 5, 1, 120);
    /**
     * Both thresholds share the 1 to 100 range, the same ceiling that MindRelationRecord puts on
     * tension.
     */
    public static final ModConfigSpec.DoubleValue CONFLICT_HOSTILE_THRESHOLD = BUILDER
            .defineInRange("hostileThreshold", 30.0D, 1.0D, 100.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_WAR_THRESHOLD = BUILDER
            .defineInRange("warThreshold", 60.0D, 1.0D, 100.0D);
    /**
     * With 0, a TRUCE never holds against events and turns into NEUTRAL on the next tick.
     */
    public static final ModConfigSpec.IntValue CONFLICT_TRUCE_MINIMUM_MINUTES = BUILDER
            .defineInRange("truceMinimumMinutes", 10, 0, 120);

    /**
     * pop closes Conflict and push opens War, which stays open until the static block below.
     */
    public static final ModConfigSpec.BooleanValue WAR_CALAMITIES_ENABLED = BUILDER.pop().push("War")
            .define("warCalamitiesEnabled", true);
    public static final ModConfigSpec.IntValue WAR_PHASE_MINUTES = BUILDER.defineInRange("phaseMinutes", 3, 1, 120);
    /**
     * Empty lists are allowed, new entries start at 0, and any Number passes validation.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> WAR_NUTRIENT_THRESHOLDS = BUILDER
            .defineListAllowEmpty("militaryNutrientThresholds", List.of(20, 100, 250, 600, 1000), () -> 0,
                    value -> value instanceof Number);
    public static final ModConfigSpec.BooleanValue WAR_CUSTOM_TIERS_ENABLED = BUILDER
            .define("advancedCustomUnitTiersEnabled", false);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_1_UNITS = customTier(1);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_2_UNITS = customTier(2);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_3_UNITS = customTier(3);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_4_UNITS = customTier(4);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_5_UNITS = customTier(5);

    static {
        // Closes the War section; this runs before SPEC is built because static initializers run
        // in source order.
        BUILDER.pop();
    }

    /**
     * Defines keys customTier1Units through customTier5Units, each empty by default, with new
     * entries prefilled with "spore:".
     */
    private static ModConfigSpec.ConfigValue<List<? extends String>> customTier(int tier) {
        return BUILDER.defineListAllowEmpty("customTier" + tier + "Units", List.of(), () -> "spore:",
                value -> value instanceof String);
    }

    /**
     * Captures only the values defined above; a value declared after this line would not be part
     * of the spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private MultiMindConfig() {
    }
}
