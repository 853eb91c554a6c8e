/*
 * Formats one line for each relation of a mind, skipping partners that are archived.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

public final class MindRelationContextBuilder {
    private MindRelationContextBuilder() {
    }

    public static String build(UUID mindId, Collection<MindRelationRecord> relations, Collection<UUID> archivedIds,
                               Function<UUID, String> nameOf, long now) {
        StringBuilder facts = new StringBuilder();
        for (MindRelationRecord relation : relations) {
            // Whichever side of the record is not this mind is the partner.
            UUID other = mindId.equals(relation.firstMindId()) ? relation.secondMindId() : relation.firstMindId();
            if (!archivedIds.contains(other)) {
                // The state name is looked up by ordinal, so it depends on MindRelationState
                // declaring these five states in this order; minutes are ticks divided by 1200, so
                // 36000 ticks reads as 30 minutes.
                facts.append(facts.isEmpty() ? "" : "\n").append("- 与 ").append(nameOf.apply(other)).append("：")
                        .append(new String[]{"中立", "戒备", "敌视", "交战", "停战"}[relation.state().ordinal()])
                        .append("（紧张度 ").append(Math.round(relation.tension())).append("/100，已持续 ")
                        .append((now - relation.stateSince()) / 1200L).append(" 分钟）");
            }
        }
        return facts.toString();
    }
}
