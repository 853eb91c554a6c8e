/*
 * Decides which minds hear dialogue about a relation state change.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindRelationDialogueDispatchRules {
    private MindRelationDialogueDispatchRules() {
    }

    public enum Audience {
        NONE, BOTH, TARGET_ONLY
    }

    public record Decision(Audience audience, UUID targetOnlyMindId) {
    }

    public static Decision decisionFor(MindRelationRecord relation, MindRelationState previous, MindRelationState current) {
        // Entering conflict or truce, or leaving truce, is announced to both minds.
        if (current == MindRelationState.CONFLICT || current == MindRelationState.TRUCE || previous == MindRelationState.TRUCE) {
            return new Decision(Audience.BOTH, null);
        }
        // Otherwise only a rise in ordinal speaks, and only to the target of the latest major
        // event, which must exist.
        return current.ordinal() <= previous.ordinal() ? new Decision(Audience.NONE, null) : new Decision(Audience.TARGET_ONLY,
                relation.majorEvents().get(relation.majorEvents().size() - 1).targetMindId());
    }
}
