package com.sx.sporeaimod.ai;

import java.util.Locale;

/**
 * Request settings per provider. Streaming and thinking are off, since the mod reads one plain JSON body.
 */
public final class AIModelProfiles {
    private AIModelProfiles() {
    }

    public record Profile(
            int connectTimeoutSeconds,
            int requestTimeoutSeconds,
            double temperature,
            int maxTokens,
            boolean streamEnabled,
            boolean thinkingEnabled,
            String reasoningEffort
    ) {
    }

    /**
     * One default per provider name; the model does not change it. An unknown provider gets the
     * OpenAI-compatible default.
     */
    public static Profile get(String provider, String model) {
        String name = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "deepseek" -> new Profile(10, 60, 1.0, 8192, false, false, "");
            case "zhipu" -> new Profile(10, 60, 0.8, 4096, false, false, "");
            case "volcengine" -> new Profile(10, 60, 0.8, 2048, false, false, "");
            default -> new Profile(10, 60, 0.8, 4096, false, false, "");
        };
    }
}
