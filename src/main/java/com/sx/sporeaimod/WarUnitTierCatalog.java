/*
 * Maps unit ids to military tiers and decides whether a unit fits under a tier ceiling. tierFor
 * normalizes the id and checks the tuning's five custom tier lists when that feature is enabled.
 * Otherwise it falls back to the fixed built-in table, and isEligible builds on tierFor. The same
 * normalize step runs on both lookup ids and configured list entries, so case and surrounding
 * whitespace never cause a mismatch.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.util.Map.entry;

public final class WarUnitTierCatalog {
    /**
     * Immutable table of built-in tiers. Map.ofEntries rejects duplicate keys when the class
     * loads. Keys must already be in the form normalize produces, or lookups will miss them.
     */
    private static final Map<String, WarMilitaryTier> BUILT_IN = Map.ofEntries(
            entry("spore:inf_human", WarMilitaryTier.TIER_1),
            entry("spore:inf_villager", WarMilitaryTier.TIER_1),
            entry("spore:inf_pillager", WarMilitaryTier.TIER_1),
            entry("spore:inf_vindicator", WarMilitaryTier.TIER_1),
            entry("spore:inf_evoker", WarMilitaryTier.TIER_1),
            entry("spore:inf_wanderer", WarMilitaryTier.TIER_1),
            entry("spore:inf_drowned", WarMilitaryTier.TIER_1),
            entry("spore:inf_hazmat", WarMilitaryTier.TIER_1),
            entry("spore:inf_player", WarMilitaryTier.TIER_1),
            entry("spore:inf_witch", WarMilitaryTier.TIER_1),
            entry("spore:scamper", WarMilitaryTier.TIER_1),
            entry("spore:vigil", WarMilitaryTier.TIER_1),
            entry("spore:clicker", WarMilitaryTier.TIER_1),

            entry("spore:spitter", WarMilitaryTier.TIER_2),
            entry("spore:leaper", WarMilitaryTier.TIER_2),
            entry("spore:stalker", WarMilitaryTier.TIER_2),
            entry("spore:mound", WarMilitaryTier.TIER_2),

            entry("spore:knight", WarMilitaryTier.TIER_3),
            entry("spore:vanguard", WarMilitaryTier.TIER_3),
            entry("spore:braiomil", WarMilitaryTier.TIER_3),
            entry("spore:braurei", WarMilitaryTier.TIER_3),
            entry("spore:delusioner", WarMilitaryTier.TIER_3),
            entry("spore:bloater", WarMilitaryTier.TIER_3),
            entry("spore:charger", WarMilitaryTier.TIER_3),

            entry("spore:wendigo", WarMilitaryTier.TIER_4),
            entry("spore:brute", WarMilitaryTier.TIER_4),
            entry("spore:berserker", WarMilitaryTier.TIER_4),
            entry("spore:ogre", WarMilitaryTier.TIER_4),
            entry("spore:inquisitor", WarMilitaryTier.TIER_4),
            entry("spore:hevoker", WarMilitaryTier.TIER_4),
            entry("spore:brot", WarMilitaryTier.TIER_4),
            entry("spore:goliath", WarMilitaryTier.TIER_4),
            entry("spore:hindrac", WarMilitaryTier.TIER_4),

            entry("spore:howitzer", WarMilitaryTier.TIER_5),
            entry("spore:hindenburg", WarMilitaryTier.TIER_5),
            entry("spore:sieger", WarMilitaryTier.TIER_5),
            entry("spore:gazenbreacher", WarMilitaryTier.TIER_5),
            entry("spore:hohlfresser", WarMilitaryTier.TIER_5),
            entry("spore:kraken", WarMilitaryTier.TIER_5),
            entry("spore:stahl", WarMilitaryTier.TIER_5),
            entry("spore:leviathan", WarMilitaryTier.TIER_5),
            entry("spore:verfall", WarMilitaryTier.TIER_5),
            entry("spore:umagi", WarMilitaryTier.TIER_5),
            entry("spore:illager_sieger", WarMilitaryTier.TIER_5),
            entry("spore:grakensenker", WarMilitaryTier.TIER_5),
            entry("spore:stahlmorder", WarMilitaryTier.TIER_5),
            entry("spore:verfalldrache", WarMilitaryTier.TIER_5)
    );

    private WarUnitTierCatalog() {
    }

    /**
     * Custom tiers win over built-in ones: listing spore:knight in the tier-1 custom list yields
     * TIER_1 instead of TIER_3. A custom miss can't remove a built-in tier, because NONE falls
     * through to the table.
     */
    public static WarMilitaryTier tierFor(String unitId, WarTuning tuning) {
        String normalized = normalize(unitId);
        // A null or blank id normalizes to the empty string and gets no tier.
        if (normalized.isEmpty()) {
            return WarMilitaryTier.NONE;
        }
        WarMilitaryTier custom = customTier(normalized, tuning);
        if (custom != WarMilitaryTier.NONE) {
            return custom;
        }
        return BUILT_IN.getOrDefault(normalized, WarMilitaryTier.NONE);
    }

    public static boolean isEligible(String unitId, WarMilitaryTier effectiveTier, WarTuning tuning) {
        WarMilitaryTier unitTier = tierFor(unitId, tuning);
        WarMilitaryTier ceiling = effectiveTier == null ? WarMilitaryTier.NONE : effectiveTier;
        // Units with no tier are never eligible. Otherwise the unit's level() must not exceed the
        // ceiling's, and a null effectiveTier is compared as NONE.
        return unitTier != WarMilitaryTier.NONE && unitTier.level() <= ceiling.level();
    }

    private static WarMilitaryTier customTier(String normalizedUnitId, WarTuning tuning) {
        if (tuning == null || !tuning.advancedCustomUnitTiersEnabled()) {
            return WarMilitaryTier.NONE;
        }
        List<List<String>> tiers = List.of(
                tuning.customTier1Units(),
                tuning.customTier2Units(),
                tuning.customTier3Units(),
                tuning.customTier4Units(),
                tuning.customTier5Units()
        );
        // Parallel to tiers: entry i of one must stay paired with entry i of the other, or a
        // configured list would grant the wrong tier.
        WarMilitaryTier[] values = {
                WarMilitaryTier.TIER_1,
                WarMilitaryTier.TIER_2,
                WarMilitaryTier.TIER_3,
                WarMilitaryTier.TIER_4,
                WarMilitaryTier.TIER_5
        };
        // Highest tier is checked first, so a unit listed in several tiers gets the highest one.
        for (int index = tiers.size() - 1; index >= 0; index--) {
            List<String> configured = tiers.get(index);
            // A tier list the tuning leaves null is skipped rather than failing the whole lookup.
            if (configured == null) {
                continue;
            }
            for (String candidate : configured) {
                // Config entries pass through the same normalize, so " Spore:Knight " matches a
                // lookup for spore:knight. A null entry normalizes to empty and never matches,
                // since tierFor already rejected empty ids.
                if (normalizedUnitId.equals(normalize(candidate))) {
                    return values[index];
                }
            }
        }
        return WarMilitaryTier.NONE;
    }

    private static String normalize(String unitId) {
        if (unitId == null) {
            return "";
        }
        // Trimming and lowercasing with the root locale keeps case folding the same under every
        // default locale before the id is canonicalized.
        return SporeUnitCatalog.canonicalizeId(unitId.trim().toLowerCase(Locale.ROOT));
    }
}
