package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The attention each player gives each mind between two settlements. Chat comes from the chat
 * listener and protection from the conflict manager, both on the server thread.
 */
public final class MindAttentionTracker {
    private static final MindAttentionTracker GLOBAL = new MindAttentionTracker();
    /** The most jealousy one settlement can give a mind. */
    private static final double MAX_JEALOUSY = 10.0D;

    private final Map<UUID, Map<UUID, Double>> attention = new HashMap<>();

    public static MindAttentionTracker global() {
        return GLOBAL;
    }

    public enum AttentionKind {
        PROTECTED(3.0D),
        CHAT(1.0D);

        private final double weight;

        AttentionKind(double weight) {
            this.weight = weight;
        }
    }

    /**
     * jealousMindId got jealousyDelta less attention than jealousOf, the most attended mind.
     */
    public record JealousyDelta(UUID jealousMindId, UUID jealousOf, double jealousyDelta) {
    }

    public void clearAll() {
        attention.clear();
    }

    public void record(UUID playerId, UUID mindId, AttentionKind kind, long gameTime) {
        attention.computeIfAbsent(playerId, id -> new HashMap<>()).merge(mindId, kind.weight, Double::sum);
    }

    /**
     * Settles the player's attention: each eligible mind gets the gap to the most attended mind
     * (at most 10), and the count starts again. No attention at all gives no jealousy.
     */
    public Map<UUID, JealousyDelta> computeJealousy(UUID playerId, Set<UUID> eligible, long now) {
        Map<UUID, Double> given = attention.remove(playerId);
        Map<UUID, JealousyDelta> deltas = new HashMap<>();
        if (given == null) {
            return deltas;
        }
        UUID favored = null;
        double most = 0.0D;
        for (UUID mindId : eligible) {
            double score = given.getOrDefault(mindId, 0.0D);
            if (score > most) {
                most = score;
                favored = mindId;
            }
        }
        for (UUID mindId : eligible) {
            double gap = most - given.getOrDefault(mindId, 0.0D);
            if (gap > 0.0D) {
                deltas.put(mindId, new JealousyDelta(mindId, favored, Math.min(MAX_JEALOUSY, gap)));
            }
        }
        return deltas;
    }
}
