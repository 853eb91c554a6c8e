package com.sx.sporeaimod;

import java.util.UUID;

/**
 * One war campaign between two minds in CONFLICT. phaseTicks counts the time spent in the current
 * phase; the kill counts score the units each side has killed.
 */
public record WarCampaignRecord(
        UUID firstMindId,
        UUID secondMindId,
        WarPhase phase,
        long startedAt,
        long phaseTicks,
        int firstKills,
        int secondKills
) {
    public boolean involves(UUID mindId) {
        return mindId.equals(firstMindId) || mindId.equals(secondMindId);
    }
}
