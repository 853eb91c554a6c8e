/*
 * Holds one immutable relation between two minds: a state, a tension from 0 to 100, two tick
 * timestamps and a short history of notable events. withEvent applies one incoming event and tick
 * applies the passage of time; both return a new record that the caller must store in place of the
 * old one. save and load write and read the same NBT keys. Minutes from the tuning become ticks at
 * 1200 per minute.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record MindRelationRecord(
        UUID firstMindId, UUID secondMindId, MindRelationState state, double tension, long stateSince,
        long lastEventAt, List<MindRelationEvent> majorEvents) {
    /**
     * Orders the pair by the string form of the ids, so (a, b) and (b, a) give the same first and
     * second mind; if b's string sorts first, b becomes firstMindId.
     */
    static MindRelationRecord neutral(UUID a, UUID b, long now) {
        boolean ordered = a.toString().compareTo(b.toString()) < 0;
        return new MindRelationRecord(ordered ? a : b, ordered ? b : a, MindRelationState.NEUTRAL, 0.0D, now, now, List.of());
    }

    MindRelationRecord withEvent(MindRelationEvent event, MindConflictTuning tuning) {
        long now = event.gameTime();
        // Adds the event weight scaled by intensity and caps the sum at 100; for example, tension
        // 50 plus weight 20 at intensity 1.0 gives 70, and tension 90 plus the same gives 100.
        double next = Math.min(100.0D, tension + event.type().weight * tuning.intensity());
        // && binds tighter than ||, so CONFLICT always holds against events, while TRUCE holds
        // only until truceMinimumMinutes have passed since stateSince; 10 minutes means 12000
        // ticks.
        boolean holds = state == MindRelationState.CONFLICT
                || state == MindRelationState.TRUCE && now - stateSince < tuning.truceMinimumMinutes() * 1200L;
        MindRelationState nextState = holds ? state : MindConflictRules.stateForTension(next, tuning);
        List<MindRelationEvent> events = majorEvents;
        // The history is copied and extended only for serious events or state changes; otherwise
        // the existing list is reused as it is.
        if (event.type().serious || nextState != state) {
            events = new ArrayList<>(majorEvents);
            events.add(event);
            // Keeps the newest 8 events, and List.copyOf detaches the result from the subList
            // view.
            events = List.copyOf(events.subList(Math.max(0, events.size() - 8), events.size()));
        }
        // stateSince moves only when the state changes, while lastEventAt always takes the event's
        // time.
        return new MindRelationRecord(firstMindId, secondMindId, nextState, next,
                nextState != state ? now : stateSince, now, events);
    }

    MindRelationRecord tick(MindConflictTuning tuning, long now, long elapsedTicks) {
        // Decay is prorated by elapsed ticks and floored at 0; at 2.0 per minute, 600 elapsed
        // ticks remove 1.0.
        double next = Math.max(0.0D, tension - tuning.tensionDecayPerMinute() * elapsedTicks / 1200L);
        // CONFLICT ends only after conflictTimeoutMinutes without events and turns into TRUCE.
        // TRUCE ends after its minimum time and turns into NEUTRAL. Every other state is
        // recomputed from the decayed tension.
        MindRelationState nextState = switch (state) {
            case CONFLICT -> now - lastEventAt >= tuning.conflictTimeoutMinutes() * 1200L ? MindRelationState.TRUCE : state;
            case TRUCE -> now - stateSince >= tuning.truceMinimumMinutes() * 1200L ? MindRelationState.NEUTRAL : state;
            default -> MindConflictRules.stateForTension(next, tuning);
        };
        // Tension is reset to 0 only on the step from TRUCE to NEUTRAL; lastEventAt is never moved
        // by time alone.
        return new MindRelationRecord(firstMindId, secondMindId, nextState,
                state == MindRelationState.TRUCE && nextState == MindRelationState.NEUTRAL ? 0.0D : next,
                nextState != state ? now : stateSince, lastEventAt, majorEvents);
    }

    /**
     * The player id is optional, so the "player" key is written only when it is present.
     */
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

    /**
     * Enum names are read back with valueOf, so a stored name that matches no constant throws; a
     * missing "player" key loads as null.
     */
    static MindRelationRecord load(CompoundTag tag) {
        List<MindRelationEvent> events = new ArrayList<>();
        ListTag list = tag.getList("majorEvents", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            events.add(new MindRelationEvent(MindRelationEvent.Type.valueOf(e.getString("type")), e.getUUID("source"),
                    e.getUUID("target"), e.hasUUID("player") ? e.getUUID("player") : null, e.getLong("time")));
        }
        return new MindRelationRecord(tag.getUUID("first"), tag.getUUID("second"),
                MindRelationState.valueOf(tag.getString("state")), tag.getDouble("tension"),
                tag.getLong("stateSince"), tag.getLong("lastEventAt"), List.copyOf(events));
    }
}
