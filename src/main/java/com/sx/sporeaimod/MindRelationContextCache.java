package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The relation facts of each mind, written on the server thread and read by AI requests off it.
 */
public final class MindRelationContextCache {
    private static final Map<UUID, String> FACTS = new ConcurrentHashMap<>();

    private MindRelationContextCache() {
    }

    public static String get(UUID mindId) {
        return mindId == null ? "" : FACTS.getOrDefault(mindId, "");
    }

    public static void put(UUID mindId, String facts) {
        FACTS.put(mindId, facts == null ? "" : facts);
    }

    public static void clearAll() {
        FACTS.clear();
    }
}
