package com.sx.sporeaimod.ai;

import java.util.Objects;
import java.util.UUID;

public record MindAIRequestProfileResolver(MindAIRequestProfilePolicy policy) {
    public AIRequestOptions resolve(UUID mindId, AIRequestOptions options) {
        return policy == null || mindId == null ? options
                : Objects.requireNonNullElse(policy.optionsFor(mindId, options), options);
    }
}
