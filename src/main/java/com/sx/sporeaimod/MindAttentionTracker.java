/*
 * Keeps an in-memory tally of attention each player gives each mind and turns it into jealousy;
 * the tally is not saved. computeJealousy consumes a player's tally, so recorded attention counts
 * only once.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class MindAttentionTracker {
    private static final MindAttentionTracker GLOBAL = new MindAttentionTracker();

    private final Map<UUID, Map<UUID, Double>> attention = new HashMap<>();

    public static MindAttentionTracker global() {
        return GLOBAL;
    }

    public enum AttentionKind {
        PROTECTED, CHAT
    }

    public record JealousyDelta(UUID jealousMindId, UUID jealousOf, double jealousyDelta) {
    }

    public void clearAll() {
        attention.clear();
    }

    public void record(UUID playerId, UUID mindId, AttentionKind kind, long gameTime) {
        // Protecting a mind adds 3 to its tally, and chatting adds 1.
        attention.computeIfAbsent(playerId, id -> new HashMap<>()).merge(mindId,
                kind == AttentionKind.PROTECTED ? 3.0D : 1.0D, Double::sum);
    }

    public Map<UUID, JealousyDelta> computeJealousy(UUID playerId, Set<UUID> eligible, long now) {
        // Removes the player's tally, so a second call without new records returns no deltas.
        Map<UUID, Double> given = Objects.requireNonNullElse(attention.remove(playerId), Map.of());
        Map<UUID, JealousyDelta> deltas = new HashMap<>();
        UUID favored = null;
        double most = 0.0D;
        for (UUID mindId : eligible) {
            // The strict comparison means the first eligible mind reached wins a tie. If every
            // tally is zero, favored stays null and no deltas are produced.
            if (given.getOrDefault(mindId, 0.0D) > most) {
                most = given.get(mindId);
                favored = mindId;
            }
        }
        for (UUID mindId : eligible) {
            double gap = most - given.getOrDefault(mindId, 0.0D);
            if (gap > 0.0D) {
                // Every mind below the top gets its gap capped at 10; for example, tallies of 15
                // and 3 give a delta of 10, and 15 and 9 give 6.
                deltas.put(mindId, new JealousyDelta(mindId, favored, Math.min(10.0D, gap)));
            }
        }
        return deltas;
    }
}
