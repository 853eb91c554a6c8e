package com.sx.sporeaimod.ai;

public record AIProviderTarget(String providerPreset, String apiUrl, String apiKey, String model) {
}
