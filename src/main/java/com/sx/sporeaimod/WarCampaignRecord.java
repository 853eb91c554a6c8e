package com.sx.sporeaimod;

import java.util.UUID;

/** One war campaign between two minds in CONFLICT; phaseTicks counts the time in the current phase. */
public record WarCampaignRecord(UUID firstMindId, UUID secondMindId, WarPhase phase, long startedAt, long phaseTicks) {
}
