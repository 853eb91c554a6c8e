package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest model decision of each mind: the prompt that was sent and the reply it got.
 */
public final class ProtoProvocationSemanticBridge {
    private static final Map<UUID, Decision> LATEST = new ConcurrentHashMap<>();

    private ProtoProvocationSemanticBridge() {
    }

    private record Decision(String prompt, String reply) {
    }

    public static void recordModelDecision(UUID mindId, String prompt, String reply) {
        if (mindId != null) {
            LATEST.put(mindId, new Decision(prompt == null ? "" : prompt, reply == null ? "" : reply));
        }
    }
}
