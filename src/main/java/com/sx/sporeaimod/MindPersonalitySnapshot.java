/*
 * Server-side view of one mind's personality and status, built in MindPersonalityNetwork and
 * converted into a client sync payload.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record MindPersonalitySnapshot(UUID mindId, String mindName, String shortId, boolean archived, boolean active,
        boolean editable, String bodyStage, boolean humanForm, double affection, String affectionStage,
        MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
        LegacyPersonalityImportState legacyImportState, boolean legacyImportAvailable, long revision) {
}
