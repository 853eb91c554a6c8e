package com.sx.sporeaimod.ai;

public final class AIModelProfiles {
    private AIModelProfiles() {
    }

    public record Profile(int connectTimeoutSeconds, int requestTimeoutSeconds, double temperature, int maxTokens,
                          boolean streamEnabled, boolean thinkingEnabled, String reasoningEffort) {
    }

    public static Profile get(String provider, String model) {
        return switch (provider) {
            case "deepseek" -> new Profile(10, 60, 1.0, 8192, false, false, "");
            case "volcengine" -> new Profile(10, 60, 0.8, 2048, false, false, "");
            default -> new Profile(10, 60, 0.8, 4096, false, false, "");
        };
    }
}
