package com.sx.sporeaimod.ai;

public final class MindAIRoutingRegistry {
    private static final MindAIRoutingRegistry GLOBAL = new MindAIRoutingRegistry();

    private MindAIRoutingRegistry() {
    }

    public static MindAIRoutingRegistry global() {
        return GLOBAL;
    }

    public MindAIProviderPolicy providerPolicy() {
        return mindId -> null;
    }

    public MindAIRequestProfilePolicy requestProfilePolicy() {
        return (mindId, options) -> null;
    }
}
