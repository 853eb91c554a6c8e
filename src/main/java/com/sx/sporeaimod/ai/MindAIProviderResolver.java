package com.sx.sporeaimod.ai;

import java.util.Objects;
import java.util.UUID;

public record MindAIProviderResolver(MindAIProviderPolicy policy) {
    public AIProviderTarget resolve(UUID mindId, AIProviderTarget global) {
        return policy == null || mindId == null ? global : Objects.requireNonNullElse(policy.targetFor(mindId), global);
    }
}
