/*
 * Declares the mod's config spec through one shared builder, so the order of definitions and
 * push/pop calls sets the file layout. The layout runs: general toggles, an AI connection section,
 * summon lists, an economy cost section, calamity settings, then a personality section. Each
 * constant is a static handle that other code reads with get(). The config screen writes these
 * handles with set() and then calls SPEC.save(). Numeric entries carry min and max bounds that the
 * spec enforces.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HiveConfig {
    /**
     * The config screen cycles through these by ordinal, so reordering the constants changes the
     * cycle order; AUTO is the default.
     */
    public enum AIProviderPreset { DEEPSEEK, ZHIPU_GLM, VOLCENGINE_DOUBAO, OPENAI, GOOGLE_GEMINI, ALIBABA_QWEN, AUTO, CUSTOM }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_AI = BUILDER.define("enableAI", true);
    public static final ModConfigSpec.EnumValue<AIProviderPreset> AI_PROVIDER_PRESET =
            BUILDER.push("DeepSeek").defineEnum("aiProviderPreset", AIProviderPreset.AUTO);
    public static final ModConfigSpec.ConfigValue<String> API_URL =
            BUILDER.define("apiUrl", "https://api.deepseek.com/chat/completions");
    public static final ModConfigSpec.ConfigValue<String> API_KEY = BUILDER.define("apiKey", "");
    public static final ModConfigSpec.ConfigValue<String> MODEL = BUILDER.define("model", "deepseek-chat");

    /**
     * pop closes the connection section first, so this toggle and the two lists below sit at the
     * top level again.
     */
    public static final ModConfigSpec.BooleanValue AUTO_CREATE_PROTO = BUILDER.pop().define("autoCreateProto", true);
    /**
     * The empty-string supplier gives the default for a newly added element, and the validator
     * accepts any String, so entries are not checked against registered entity ids here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_SUMMONS = BUILDER.defineListAllowEmpty(
            "allowedSummons", List.of("spore:inf_human", "spore:inf_villager", "spore:scamper", "spore:spitter",
                    "spore:leaper", "spore:stalker", "spore:knight", "spore:bloater", "spore:brute", "spore:wendigo",
                    "spore:howitzer", "spore:sieger"), () -> "", String.class::isInstance);
    public static final ModConfigSpec.ConfigValue<List<? extends String>> UNIT_TACTICAL_ROLE_OVERRIDES = BUILDER
            .defineListAllowEmpty("unitTacticalRoleOverrides", List.of(), () -> "", String.class::isInstance);

    /**
     * Each cost is an int from 0 to 100000; the calamity base defaults to 100, and tiers 1 to 5
     * rise from 20 to 600.
     */
    public static final ModConfigSpec.IntValue COST_CALAMITY_BASE =
            BUILDER.push("Economy_Costs").defineInRange("costCalamityBase", 100, 0, 100000);
    public static final ModConfigSpec.IntValue COST_TIER_1 = BUILDER.defineInRange("costTier1", 20, 0, 100000);
    public static final ModConfigSpec.IntValue COST_TIER_2 = BUILDER.defineInRange("costTier2", 50, 0, 100000);
    public static final ModConfigSpec.IntValue COST_TIER_3 = BUILDER.defineInRange("costTier3", 120, 0, 100000);
    public static final ModConfigSpec.IntValue COST_TIER_4 = BUILDER.defineInRange("costTier4", 300, 0, 100000);
    public static final ModConfigSpec.IntValue COST_TIER_5 = BUILDER.defineInRange("costTier5", 600, 0, 100000);

    /**
     * pop leaves the cost section; the guard distance is a double from 2 to 64, defaulting to 8.
     */
    public static final ModConfigSpec.DoubleValue CALAMITY_GUARD_DISTANCE =
            BUILDER.pop().defineInRange("calamityGuardDistance", 8.0D, 2.0D, 64.0D);
    public static final ModConfigSpec.IntValue CALAMITY_COOLDOWN_MINUTES =
            BUILDER.defineInRange("calamityCooldownMinutes", 5, 0, 1440);
    public static final ModConfigSpec.BooleanValue REQUIRE_DEEP_WATER_FOR_AQUATIC_CALAMITIES =
            BUILDER.define("requireDeepWaterForAquaticCalamities", true);
    /**
     * Shares the 0 to 100 affection scale; at the default of 80, MetamorphosisManager requires a
     * favoured player with affection of 80 or more.
     */
    public static final ModConfigSpec.IntValue YANDERE_AFFECTION_THRESHOLD =
            BUILDER.defineInRange("yandereAffectionThreshold", 80, 0, 100);

    /**
     * Personality weights, each from 0 to 100, sit in their own section, which the final pop
     * closes.
     */
    public static final ModConfigSpec.IntValue PERSONALITY_YANDERE =
            BUILDER.push("Personality").defineInRange("yandere", 30, 0, 100);
    public static final ModConfigSpec.IntValue PERSONALITY_TSUNDERE = BUILDER.defineInRange("tsundere", 40, 0, 100);
    public static final ModConfigSpec.IntValue PERSONALITY_ALOOF = BUILDER.defineInRange("aloof", 30, 0, 100);
    public static final ModConfigSpec.IntValue PERSONALITY_GENTLE = BUILDER.defineInRange("gentle", 50, 0, 100);
    public static final ModConfigSpec.IntValue PERSONALITY_SHARP_TONGUE = BUILDER.defineInRange("sharpTongue", 40, 0, 100);
    public static final ModConfigSpec.IntValue PERSONALITY_DOMINANT = BUILDER.defineInRange("dominant", 60, 0, 100);
    public static final ModConfigSpec.IntValue PERSONALITY_FUNGAL_TONE = BUILDER.defineInRange("fungalTone", 70, 0, 100);

    /**
     * build() must come after every define, because the spec holds only values defined before it.
     */
    public static final ModConfigSpec SPEC = BUILDER.pop().build();

    private HiveConfig() {
    }
}
