package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * A null policy, mind id or policy answer gives the global target back.
 */
public final class MindAIProviderResolver {
    private final MindAIProviderPolicy policy;

    public MindAIProviderResolver(MindAIProviderPolicy policy) {
        this.policy = policy;
    }

    public AIProviderTarget resolve(UUID mindId, AIProviderTarget global) {
        if (policy == null || mindId == null) {
            return global;
        }
        AIProviderTarget target = policy.targetFor(mindId);
        return target == null ? global : target;
    }
}
