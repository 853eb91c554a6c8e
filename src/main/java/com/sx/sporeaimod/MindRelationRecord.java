package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The relation of one pair of minds, firstMindId sorting before secondMindId. majorEvents holds the
 * latest serious or state-changing events, oldest first.
 */
public record MindRelationRecord(
        UUID firstMindId,
        UUID secondMindId,
        MindRelationState state,
        double tension,
        long stateSince,
        long lastEventAt,
        List<MindRelationEvent> majorEvents
) {
    private static final long TICKS_PER_MINUTE = 1200L;
    private static final double MAX_TENSION = 100.0D;
    private static final int MAX_MAJOR_EVENTS = 8;

    static MindRelationRecord neutral(UUID a, UUID b, long now) {
        boolean ordered = a.toString().compareTo(b.toString()) < 0;
        return new MindRelationRecord(ordered ? a : b, ordered ? b : a, MindRelationState.NEUTRAL, 0.0D, now, now, List.of());
    }

    boolean involves(UUID mindId) {
        return firstMindId.equals(mindId) || secondMindId.equals(mindId);
    }

    /**
     * Tension grows by the event's weight times intensity. A running CONFLICT, and a TRUCE
     * younger than truceMinimumMinutes, keep their state; otherwise the state follows tension.
     */
    MindRelationRecord withEvent(MindRelationEvent event, MindConflictTuning tuning) {
        long now = event.gameTime();
        double next = Math.min(MAX_TENSION, tension + event.type().weight * tuning.intensity());
        MindRelationState nextState = state;
        boolean truceHolds = state == MindRelationState.TRUCE
                && now - stateSince < tuning.truceMinimumMinutes() * TICKS_PER_MINUTE;
        if (state != MindRelationState.CONFLICT && !truceHolds) {
            nextState = MindConflictRules.stateForTension(next, tuning);
        }
        List<MindRelationEvent> events = majorEvents;
        if (event.type().serious || nextState != state) {
            events = new ArrayList<>(majorEvents);
            events.add(event);
            events = List.copyOf(events.subList(Math.max(0, events.size() - MAX_MAJOR_EVENTS), events.size()));
        }
        return new MindRelationRecord(firstMindId, secondMindId, nextState, next,
                nextState != state ? now : stateSince, now, events);
    }

    /**
     * Tension decays per minute; a CONFLICT quiet for conflictTimeoutMinutes becomes TRUCE, a spent
     * TRUCE becomes NEUTRAL with no tension, other states follow tension.
     */
    MindRelationRecord tick(MindConflictTuning tuning, long now, long elapsedTicks) {
        double next = Math.max(0.0D, tension - tuning.tensionDecayPerMinute() * elapsedTicks / TICKS_PER_MINUTE);
        MindRelationState nextState = switch (state) {
            case CONFLICT -> now - lastEventAt >= tuning.conflictTimeoutMinutes() * TICKS_PER_MINUTE
                    ? MindRelationState.TRUCE : state;
            case TRUCE -> now - stateSince >= tuning.truceMinimumMinutes() * TICKS_PER_MINUTE
                    ? MindRelationState.NEUTRAL : state;
            default -> MindConflictRules.stateForTension(next, tuning);
        };
        if (state == MindRelationState.TRUCE && nextState == MindRelationState.NEUTRAL) {
            next = 0.0D;
        }
        return new MindRelationRecord(firstMindId, secondMindId, nextState, next,
                nextState != state ? now : stateSince, lastEventAt, majorEvents);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("first", firstMindId);
        tag.putUUID("second", secondMindId);
        tag.putString("state", state.name());
        tag.putDouble("tension", tension);
        tag.putLong("stateSince", stateSince);
        tag.putLong("lastEventAt", lastEventAt);
        ListTag events = new ListTag();
        for (MindRelationEvent event : majorEvents) {
            CompoundTag e = new CompoundTag();
            e.putString("type", event.type().name());
            e.putUUID("source", event.sourceMindId());
            e.putUUID("target", event.targetMindId());
            if (event.playerId() != null) {
                e.putUUID("player", event.playerId());
            }
            e.putLong("time", event.gameTime());
            events.add(e);
        }
        tag.put("majorEvents", events);
        return tag;
    }

    static MindRelationRecord load(CompoundTag tag) {
        List<MindRelationEvent> events = new ArrayList<>();
        ListTag list = tag.getList("majorEvents", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            events.add(new MindRelationEvent(MindRelationEvent.Type.valueOf(e.getString("type")),
                    e.getUUID("source"), e.getUUID("target"),
                    e.hasUUID("player") ? e.getUUID("player") : null, e.getLong("time")));
        }
        return new MindRelationRecord(tag.getUUID("first"), tag.getUUID("second"),
                MindRelationState.valueOf(tag.getString("state")), tag.getDouble("tension"),
                tag.getLong("stateSince"), tag.getLong("lastEventAt"), List.copyOf(events));
    }
}
