package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * The provider target that overrides the global one for a mind, or null to keep the global target.
 */
@FunctionalInterface
public interface MindAIProviderPolicy {
    AIProviderTarget targetFor(UUID mindId);
}
