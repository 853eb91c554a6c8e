package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Who hears a relation change: a rise to UNEASY or HOSTILE is told only to the wronged mind (the
 * target of the latest major event); CONFLICT, TRUCE and a truce's end are told to both; a fall
 * by tension decay is not told.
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
        if (current == MindRelationState.CONFLICT || current == MindRelationState.TRUCE
                || previous == MindRelationState.TRUCE) {
            return new Decision(Audience.BOTH, null);
        }
        if (current.ordinal() <= previous.ordinal()) {
            return new Decision(Audience.NONE, null);
        }
        // A rise always comes from an event, which the record keeps as its latest major event.
        UUID wronged = relation.majorEvents().get(relation.majorEvents().size() - 1).targetMindId();
        return new Decision(Audience.TARGET_ONLY, wronged);
    }
}
