package com.sx.sporeaimod.ai.providers;

import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;

public final class DeepSeekProvider implements AIProvider {
    @Override
    public String ask(String requestUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        return OpenAICompatibleProvider.post("DeepSeek", "deepseek", requestUrl, apiKey, model, systemPrompt,
                userPrompt, requestOptions);
    }
}
