package com.sx.sporeaimod.ai;

/**
 * Where one request goes: the preset or alias name that picks the provider, and its URL, key and model.
 */
public record AIProviderTarget(String providerPreset, String apiUrl, String apiKey, String model) {
}
