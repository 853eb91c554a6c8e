package com.sx.sporeaimod.ai;

public final class MindAIRoutingRegistry {
    private MindAIRoutingRegistry() {
    }

    public static MindAIRoutingRegistry global() {
        return new MindAIRoutingRegistry();
    }

    public MindAIProviderPolicy providerPolicy() {
        return mindId -> null;
    }

    public MindAIRequestProfilePolicy requestProfilePolicy() {
        return (mindId, options) -> null;
    }
}
