package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * A null policy, mind id or policy answer gives the options back unchanged.
 */
public final class MindAIRequestProfileResolver {
    private final MindAIRequestProfilePolicy policy;

    public MindAIRequestProfileResolver(MindAIRequestProfilePolicy policy) {
        this.policy = policy;
    }

    public AIRequestOptions resolve(UUID mindId, AIRequestOptions options) {
        if (policy == null || mindId == null) {
            return options;
        }
        AIRequestOptions resolved = policy.optionsFor(mindId, options);
        return resolved == null ? options : resolved;
    }
}
