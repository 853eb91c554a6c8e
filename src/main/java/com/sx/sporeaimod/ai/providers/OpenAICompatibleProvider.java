package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIModelProfiles;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIUsageLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

/**
 * Sends chat-completion requests to any OpenAI-compatible endpoint (OpenAI, Gemini, Qwen, custom).
 * Posts to the configured URL as given and returns the raw response body; every failure returns ""
 * after logging.
 */
public final class OpenAICompatibleProvider implements AIProvider {
    @Override
    public String ask(String requestUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        return post("OpenAI-compatible", "OpenAI兼容", "openai", requestUrl, apiKey, model, systemPrompt, userPrompt, requestOptions);
    }

    /**
     * The plain OpenAI-form request, also used by DeepSeekProvider: name is for failure lines,
     * label for the usage line, profileName picks the AIModelProfiles default.
     */
    static String post(String name, String label, String profileName, String requestUrl, String apiKey, String model,
                       String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        if (requestUrl == null || requestUrl.isBlank()) {
            System.err.println("[Spore AI] " + name + " API URL 未设置。");
            return "";
        }
        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] " + name + " API Key 未设置。");
            return "";
        }

        String trimmedModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get(profileName, trimmedModel);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds()))
                .build();

        JsonObject body = new JsonObject();
        body.addProperty("model", trimmedModel);
        body.addProperty("temperature", profile.temperature());
        // The smaller of the profile cap and the per-request limit wins.
        body.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        body.addProperty("stream", profile.streamEnabled());

        JsonArray messages = new JsonArray();
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", systemPrompt);
        messages.add(systemMessage);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        messages.add(userMessage);
        body.add("messages", messages);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(requestUrl.trim()))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(profile.requestTimeoutSeconds()))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                System.err.println("[Spore AI] " + name + " 请求失败，状态码：" + statusCode);
                System.err.println("[Spore AI] 返回：" + response.body());
                return "";
            }
            AIUsageLogger.logRequestUsage(label, response.body(), systemPrompt, userPrompt, requestOptions);
            return response.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] " + name + " 请求超时。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] " + name + " 通信失败：" + e.getMessage());
            return "";
        }
    }
}
