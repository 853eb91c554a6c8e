/*
 * Decides whether one candidate unit may be deployed for WAR by comparing its tier with the
 * campaign phase tier and the tier the nutrient points reach, after allow-list and war-assignment
 * checks; it never spawns anything. evaluate returns a Decision holding the first failing reason,
 * in a fixed check order, along with the tiers known at that point. filterCandidates runs evaluate
 * over a list and keeps allowed candidates in input order. Ids are compared trimmed and
 * lower-cased.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 战争部署策略门禁（阶段阶位 × 培养池阶位 × 单位阶位）。
 * 仅做判定，不直接生成单位。
 */
public final class WarDeploymentPolicy {
    private WarDeploymentPolicy() {}

    /**
     * Reasons appear in the order evaluate checks them, except that ENVIRONMENT_UNSUPPORTED comes
     * after the calamity check.
     */
    public enum Reason {
        ALLOWED,
        NOT_APPLICABLE_TO_WAR_POLICY,
        NOT_ON_AUTHORITATIVE_ALLOW_LIST,
        UNIT_NOT_WAR_ASSIGNED,
        NO_CAMPAIGN,
        PHASE_TOO_LOW,
        NUTRIENT_TIER_TOO_LOW,
        WAR_CALAMITY_DISABLED,
        ENVIRONMENT_UNSUPPORTED
    }

    /**
     * The compact constructor turns null into an empty id and trims it, but does not lower-case
     * it; evaluate normalises case itself.
     */
    public record Candidate(String unitId, boolean environmentCompatible) {
        public Candidate {
            unitId = unitId == null ? "" : unitId.trim();
        }
    }

    /**
     * Tiers that were not reached are reported as NONE.
     */
    public record Decision(
            Reason reason,
            Candidate candidate,
            WarMilitaryTier unitTier,
            WarMilitaryTier phaseTier,
            WarMilitaryTier nutrientTier
    ) {
        public boolean allowed() {
            return reason == Reason.ALLOWED;
        }
    }

    public static Decision evaluate(
            DeploymentPurpose purpose,
            WarCampaignRecord campaign,
            int nutrientPoints,
            Candidate candidate,
            Set<String> authoritativeAllowList,
            WarTuning tuning
    ) {
        // Any purpose other than WAR is rejected here without looking at the candidate.
        if (purpose != DeploymentPurpose.WAR) {
            return decision(
                    Reason.NOT_APPLICABLE_TO_WAR_POLICY,
                    candidate,
                    WarMilitaryTier.NONE,
                    WarMilitaryTier.NONE,
                    WarMilitaryTier.NONE
            );
        }
        // A null tuning falls back to defaults, so tier lookups always have settings.
        WarTuning safeTuning = tuning == null ? WarTuning.defaults() : tuning;
        String unitId = candidate == null ? "" : normalize(candidate.unitId());
        Set<String> allowList = normalizeAllowList(authoritativeAllowList);
        // An empty id or one missing from the normalised allow list is rejected, but the phase and
        // nutrient tiers are still filled in when they can be computed.
        if (unitId.isEmpty() || !allowList.contains(unitId)) {
            return decision(
                    Reason.NOT_ON_AUTHORITATIVE_ALLOW_LIST,
                    candidate,
                    WarMilitaryTier.NONE,
                    campaign == null
                            ? WarMilitaryTier.NONE
                            : WarMilitaryTierRules.phaseTier(campaign.phase()),
                    WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning)
            );
        }

        WarMilitaryTier unitTier = WarUnitTierCatalog.tierFor(unitId, safeTuning);
        if (unitTier == WarMilitaryTier.NONE) {
            return decision(
                    Reason.UNIT_NOT_WAR_ASSIGNED,
                    candidate,
                    unitTier,
                    campaign == null ? WarMilitaryTier.NONE : WarMilitaryTierRules.phaseTier(campaign.phase()),
                    WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning)
            );
        }
        if (campaign == null) {
            return decision(
                    Reason.NO_CAMPAIGN,
                    candidate,
                    unitTier,
                    WarMilitaryTier.NONE,
                    WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning)
            );
        }

        WarMilitaryTier phaseTier = WarMilitaryTierRules.phaseTier(campaign.phase());
        WarMilitaryTier nutrientTier = WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning);
        // Phase is checked before nutrients: a level-3 unit in a level-2 phase reports
        // PHASE_TOO_LOW even when the nutrient tier is level 5.
        if (unitTier.level() > phaseTier.level()) {
            return decision(Reason.PHASE_TOO_LOW, candidate, unitTier, phaseTier, nutrientTier);
        }
        if (unitTier.level() > nutrientTier.level()) {
            return decision(Reason.NUTRIENT_TIER_TOO_LOW, candidate, unitTier, phaseTier, nutrientTier);
        }
        // Known calamity ids need the war-calamity switch even after passing both tier checks.
        if (CalamityDeploymentService.isKnownCalamityId(unitId) && !safeTuning.warCalamitiesEnabled()) {
            return decision(Reason.WAR_CALAMITY_DISABLED, candidate, unitTier, phaseTier, nutrientTier);
        }
        // Environment is checked last, so an incompatible unit reports this reason only when every
        // other check passed.
        if (candidate == null || !candidate.environmentCompatible()) {
            return decision(Reason.ENVIRONMENT_UNSUPPORTED, candidate, unitTier, phaseTier, nutrientTier);
        }
        return decision(Reason.ALLOWED, candidate, unitTier, phaseTier, nutrientTier);
    }

    public static List<Candidate> filterCandidates(
            DeploymentPurpose purpose,
            WarCampaignRecord campaign,
            int nutrientPoints,
            List<Candidate> candidates,
            Set<String> authoritativeAllowList,
            WarTuning tuning
    ) {
        // A null list counts as empty, and the input is copied before use.
        List<Candidate> input = candidates == null ? List.of() : List.copyOf(candidates);
        // Unlike evaluate, which rejects non-WAR purposes, this returns the whole input unfiltered
        // for them.
        if (purpose != DeploymentPurpose.WAR) return input;
        List<Candidate> allowed = new ArrayList<>();
        for (Candidate candidate : input) {
            if (evaluate(purpose, campaign, nutrientPoints, candidate, authoritativeAllowList, tuning).allowed()) {
                allowed.add(candidate);
            }
        }
        return List.copyOf(allowed);
    }

    private static Decision decision(
            Reason reason,
            Candidate candidate,
            WarMilitaryTier unitTier,
            WarMilitaryTier phaseTier,
            WarMilitaryTier nutrientTier
    ) {
        return new Decision(reason, candidate, unitTier, phaseTier, nutrientTier);
    }

    /**
     * Each entry is trimmed and lower-cased, and entries that become empty are dropped; a null or
     * empty set gives an empty set.
     */
    private static Set<String> normalizeAllowList(Set<String> authoritativeAllowList) {
        if (authoritativeAllowList == null || authoritativeAllowList.isEmpty()) return Set.of();
        HashSet<String> normalized = new HashSet<>();
        for (String value : authoritativeAllowList) {
            String id = normalize(value);
            if (!id.isEmpty()) normalized.add(id);
        }
        return Set.copyOf(normalized);
    }

    /**
     * Null becomes an empty string, so callers never need a null check.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
