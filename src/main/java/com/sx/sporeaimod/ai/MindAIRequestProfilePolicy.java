package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * The request options for a mind, given the options of the call, or null to keep them.
 */
@FunctionalInterface
public interface MindAIRequestProfilePolicy {
    AIRequestOptions optionsFor(UUID mindId, AIRequestOptions options);
}
