package com.sx.sporeaimod;

import java.util.UUID;

/**
 * A rise to UNEASY or HOSTILE is told only to the wronged mind (the target of the latest major event);
 * CONFLICT, TRUCE and a truce's end are told to both; a fall by tension decay is not told.
 */
public final class MindRelationDialogueDispatchRules {
    private MindRelationDialogueDispatchRules() {
    }

    public enum Audience {
        NONE,
        BOTH,
        TARGET_ONLY
    }

    public record Decision(Audience audience, UUID targetOnlyMindId) {
    }

    public static Decision decisionFor(MindRelationRecord relation, MindRelationState previous, MindRelationState current) {
        if (current == MindRelationState.CONFLICT || current == MindRelationState.TRUCE || previous == MindRelationState.TRUCE) {
            return new Decision(Audience.BOTH, null);
        }
        return current.ordinal() <= previous.ordinal() ? new Decision(Audience.NONE, null) : new Decision(Audience.TARGET_ONLY,
                relation.majorEvents().get(relation.majorEvents().size() - 1).targetMindId());
    }
}
