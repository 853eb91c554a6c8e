package com.sx.sporeaimod.ai;

public final class AIModelProfiles {
    private AIModelProfiles() {
    }

    public record Profile(int connectTimeoutSeconds, int requestTimeoutSeconds, double temperature, int maxTokens,
                          boolean streamEnabled, boolean thinkingEnabled, String reasoningEffort) {
    }

    public static Profile get(String provider, String model) {
        return new Profile(10, 60, provider.equals("deepseek") ? 1.0 : 0.8,
                switch (provider) { case "deepseek" -> 8192; case "volcengine" -> 2048; default -> 4096; }, false, false, "");
    }
}
