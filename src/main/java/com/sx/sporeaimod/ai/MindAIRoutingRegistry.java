package com.sx.sporeaimod.ai;

/**
 * The process-wide default per-mind policies: neither overrides anything, so every mind uses the
 * global target and the options of its call.
 */
public final class MindAIRoutingRegistry {
    private static final MindAIRoutingRegistry GLOBAL = new MindAIRoutingRegistry();
    private final MindAIProviderPolicy providerPolicy = mindId -> null;
    private final MindAIRequestProfilePolicy requestProfilePolicy = (mindId, options) -> null;

    private MindAIRoutingRegistry() {
    }

    public static MindAIRoutingRegistry global() {
        return GLOBAL;
    }

    public MindAIProviderPolicy providerPolicy() {
        return providerPolicy;
    }

    public MindAIRequestProfilePolicy requestProfilePolicy() {
        return requestProfilePolicy;
    }
}
