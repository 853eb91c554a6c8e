/*
 * Contract each model backend implements to send prompts and return text.
 */
package com.sx.sporeaimod.ai;

public interface AIProvider {
    String ask(String url, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions options);
}
