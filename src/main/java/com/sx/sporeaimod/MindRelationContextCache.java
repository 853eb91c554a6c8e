/*
 * Map from mind id to its latest relation facts text; null ids and unknown minds read as empty.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MindRelationContextCache {
    private static final Map<UUID, String> FACTS = new ConcurrentHashMap<>();

    private MindRelationContextCache() {
    }

    public static String get(UUID mindId) {
        return mindId == null ? "" : FACTS.getOrDefault(mindId, "");
    }

    public static void put(UUID mindId, String facts) {
        // ConcurrentHashMap rejects null keys and values, so both the id and the text must be
        // non-null.
        FACTS.put(mindId, facts);
    }

    public static void clearAll() {
        FACTS.clear();
    }
}
