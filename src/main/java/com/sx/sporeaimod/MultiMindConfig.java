package com.sx.sporeaimod;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The multi-mind config (spore_ai-multimind.toml): mind girls, conflict between minds, war. */
public final class MultiMindConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = BUILDER
            .comment("Damage a mind girl takes from another mind's spore units, as a multiple of the normal damage")
            .defineInRange("mindGirlSporeDamageMultiplier", 0.4D, 0.0D, 10.0D);

    // --- conflict values (H5) ---
    public static final ModConfigSpec.BooleanValue CONFLICT_ENABLED = BUILDER.push("Conflict")
            .comment("Whether minds build tension, fight and make truces with each other")
            .define("enabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_JEALOUSY_ENABLED = BUILDER
            .comment("Whether a mind grows jealous of another that a shared player pays more attention to")
            .define("jealousyEnabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_TERRITORY_ENABLED = BUILDER
            .comment("Whether a mind's units near another mind's core raise tension")
            .define("territoryEnabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_DIALOGUE_ENABLED = BUILDER
            .comment("Whether minds speak to their players about relation changes")
            .define("dialogueEnabled", true);
    public static final ModConfigSpec.BooleanValue CONFLICT_HOSTILE_BORDER_DEFENSE = BUILDER
            .comment("Whether a HOSTILE mind's units may attack rivals inside its core radius")
            .define("hostileBorderDefense", true);
    public static final ModConfigSpec.DoubleValue CONFLICT_INTENSITY = BUILDER
            .comment("Multiplier of the tension every relation event adds")
            .defineInRange("intensity", 1.0D, 0.0D, 5.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_CORE_RADIUS = BUILDER
            .comment("Blocks around a mind's core that its units defend")
            .defineInRange("coreRadius", 24.0D, 4.0D, 128.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_WARNING_RADIUS = BUILDER
            .comment("Blocks around a mind's core inside which another mind's units count as trespassing")
            .defineInRange("warningRadius", 48.0D, 8.0D, 256.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_TENSION_DECAY_PER_MINUTE = BUILDER
            .comment("Tension (0..100) a relation loses per minute")
            .defineInRange("tensionDecayPerMinute", 2.0D, 0.0D, 100.0D);
    public static final ModConfigSpec.IntValue CONFLICT_TIMEOUT_MINUTES = BUILDER
            .comment("Minutes without an event after which a conflict becomes a truce")
            .defineInRange("conflictTimeoutMinutes", 5, 1, 120);
    public static final ModConfigSpec.DoubleValue CONFLICT_HOSTILE_THRESHOLD = BUILDER
            .comment("Tension from which two minds are hostile")
            .defineInRange("hostileThreshold", 30.0D, 1.0D, 100.0D);
    public static final ModConfigSpec.DoubleValue CONFLICT_WAR_THRESHOLD = BUILDER
            .comment("Tension from which two minds are in conflict")
            .defineInRange("warThreshold", 60.0D, 1.0D, 100.0D);
    public static final ModConfigSpec.IntValue CONFLICT_TRUCE_MINIMUM_MINUTES = BUILDER
            .comment("Minutes a truce holds before the minds are neutral again")
            .defineInRange("truceMinimumMinutes", 10, 0, 120);

    static {
        BUILDER.pop();
    }

    // --- war values (H7) ---
    public static final ModConfigSpec.BooleanValue WAR_CALAMITIES_ENABLED = BUILDER.push("War")
            .comment("Whether war campaigns may deploy calamities in their last phase")
            .define("warCalamitiesEnabled", true);
    public static final ModConfigSpec.IntValue WAR_PHASE_MINUTES = BUILDER
            .comment("Minutes each war phase lasts before the campaign escalates")
            .defineInRange("phaseMinutes", 3, 1, 120);
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> WAR_NUTRIENT_THRESHOLDS = BUILDER
            .comment("Nutrients a mind needs to deploy units of tier 1 to 5")
            .defineListAllowEmpty("militaryNutrientThresholds", List.of(20, 100, 250, 600, 1000), () -> 0,
                    value -> value instanceof Number);
    public static final ModConfigSpec.BooleanValue WAR_CUSTOM_TIERS_ENABLED = BUILDER
            .comment("Whether the custom tier lists below replace the built-in tier of the units they name")
            .define("advancedCustomUnitTiersEnabled", false);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_1_UNITS = customTier(1);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_2_UNITS = customTier(2);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_3_UNITS = customTier(3);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_4_UNITS = customTier(4);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_CUSTOM_TIER_5_UNITS = customTier(5);

    static {
        BUILDER.pop();
    }

    private static ModConfigSpec.ConfigValue<List<? extends String>> customTier(int tier) {
        return BUILDER.comment("Unit ids of tier " + tier + " while custom tiers are enabled")
                .defineListAllowEmpty("customTier" + tier + "Units", List.of(), () -> "spore:", value -> value instanceof String);
    }

    public static final ModConfigSpec SPEC = BUILDER.build();

    private MultiMindConfig() {
    }
}
