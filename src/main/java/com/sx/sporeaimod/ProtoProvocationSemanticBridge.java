/*
 * Keeps only the latest model prompt and reply for each mind, in a concurrent map that can be
 * written from several threads; each record replaces the one before it.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtoProvocationSemanticBridge {
    private static final Map<UUID, Decision> LATEST = new ConcurrentHashMap<>();

    private ProtoProvocationSemanticBridge() {
    }

    private record Decision(String prompt, String reply) {
    }

    public static void recordModelDecision(UUID mindId, String prompt, String reply) {
        // A null mind id is dropped, because ConcurrentHashMap does not accept null keys.
        if (mindId != null) {
            LATEST.put(mindId, new Decision(prompt, reply));
        }
    }
}
