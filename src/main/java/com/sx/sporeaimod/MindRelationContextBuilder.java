package com.sx.sporeaimod;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;

public final class MindRelationContextBuilder {
    private MindRelationContextBuilder() {
    }

    /** One fact line per relation of the mind with a mind that still exists. */
    public static String build(UUID mindId, Collection<MindRelationRecord> relations, Collection<UUID> archivedIds,
                               Function<UUID, String> nameOf, long now) {
        StringBuilder facts = new StringBuilder();
        for (MindRelationRecord relation : relations) {
            UUID other = mindId.equals(relation.firstMindId()) ? relation.secondMindId() : relation.firstMindId();
            if (!archivedIds.contains(other)) {
                facts.append(facts.isEmpty() ? "" : "\n").append("- 与 ").append(nameOf.apply(other)).append("：")
                        .append(switch (relation.state()) {
                            case NEUTRAL -> "中立";
                            case UNEASY -> "戒备";
                            case HOSTILE -> "敌视";
                            case CONFLICT -> "交战";
                            case TRUCE -> "停战";
                        })
                        .append("（紧张度 ").append(Math.round(relation.tension())).append("/100，已持续 ")
                        .append((now - relation.stateSince()) / 1200L).append(" 分钟）");
            }
        }
        return facts.toString();
    }
}
