package com.sx.sporeaimod.ai;

import java.util.UUID;

public interface MindAIRequestProfilePolicy {
    AIRequestOptions optionsFor(UUID mindId, AIRequestOptions options);
}
