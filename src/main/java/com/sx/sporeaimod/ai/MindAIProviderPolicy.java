package com.sx.sporeaimod.ai;

import java.util.UUID;

public interface MindAIProviderPolicy {
    AIProviderTarget targetFor(UUID mindId);
}
