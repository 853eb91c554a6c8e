package com.sx.sporeaimod;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the chat lines a mind is still answering; an answer may command a deployment, so one whose
 * line was dropped in the meantime is not applied.
 */
public final class WarCommandServerChatBridge {
    private static final Map<UUID, Set<Long>> PENDING = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_TICKET = new AtomicLong();

    private WarCommandServerChatBridge() {
    }

    static long hold(UUID mindId) {
        long ticket = NEXT_TICKET.incrementAndGet();
        PENDING.computeIfAbsent(mindId, id -> ConcurrentHashMap.newKeySet()).add(ticket);
        return ticket;
    }

    /**
     * True when the line was still pending; it is released either way.
     */
    static boolean release(UUID mindId, long ticket) {
        Set<Long> tickets = PENDING.get(mindId);
        boolean pending = tickets != null && tickets.remove(ticket);
        if (tickets != null && tickets.isEmpty()) {
            PENDING.remove(mindId, tickets);
        }
        return pending;
    }

    public static void invalidatePendingForMind(UUID mindId) {
        PENDING.remove(mindId);
    }
}
