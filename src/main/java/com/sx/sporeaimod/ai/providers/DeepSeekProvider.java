package com.sx.sporeaimod.ai.providers;

import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;

/**
 * Sends chat-completion requests to DeepSeek, whose API is OpenAI-compatible. Posts to the
 * configured URL as given and returns the raw response body; every failure returns "" after logging.
 */
public final class DeepSeekProvider implements AIProvider {
    @Override
    public String ask(String requestUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        return OpenAICompatibleProvider.post("DeepSeek", "DeepSeek", "deepseek", requestUrl, apiKey, model,
                systemPrompt, userPrompt, requestOptions);
    }
}
