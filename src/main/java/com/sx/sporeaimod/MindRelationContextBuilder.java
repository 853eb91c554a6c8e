package com.sx.sporeaimod;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

/**
 * The relation facts a mind's AI prompt carries: one line per relation with a mind that still
 * exists.
 */
public final class MindRelationContextBuilder {
    private MindRelationContextBuilder() {
    }

    public static String build(
            UUID mindId,
            Collection<MindRelationRecord> relations,
            Collection<UUID> archivedIds,
            Function<UUID, String> nameOf,
            long now
    ) {
        StringBuilder facts = new StringBuilder();
        for (MindRelationRecord relation : relations) {
            if (!relation.involves(mindId)) {
                continue;
            }
            UUID other = mindId.equals(relation.firstMindId()) ? relation.secondMindId() : relation.firstMindId();
            if (archivedIds.contains(other)) {
                continue;
            }
            long minutes = (now - relation.stateSince()) / 1200L;
            if (facts.length() > 0) {
                facts.append('\n');
            }
            facts.append("- 与 ").append(nameOf.apply(other)).append("：").append(label(relation.state()))
                    .append("（紧张度 ").append(Math.round(relation.tension())).append("/100，已持续 ")
                    .append(minutes).append(" 分钟）");
        }
        return facts.toString();
    }

    private static String label(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌视";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }
}
