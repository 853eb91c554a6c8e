package com.sx.sporeaimod;

import java.util.UUID;

public record WarCampaignRecord(UUID firstMindId, UUID secondMindId, WarPhase phase, long startedAt, long phaseTicks) {
}
