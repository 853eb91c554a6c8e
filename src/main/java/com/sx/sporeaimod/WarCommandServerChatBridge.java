package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class WarCommandServerChatBridge {
    private static final Map<Long, UUID> PENDING = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_TICKET = new AtomicLong();

    private WarCommandServerChatBridge() {
    }

    static long hold(UUID mindId) {
        long ticket = NEXT_TICKET.incrementAndGet();
        PENDING.put(ticket, mindId);
        return ticket;
    }

    static boolean release(long ticket) {
        return PENDING.remove(ticket) != null;
    }

    public static void invalidatePendingForMind(UUID mindId) {
        PENDING.values().removeIf(mindId::equals);
    }
}
