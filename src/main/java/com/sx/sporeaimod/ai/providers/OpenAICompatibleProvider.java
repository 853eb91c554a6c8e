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
import java.time.Duration;

public final class OpenAICompatibleProvider implements AIProvider {
    @Override
    public String ask(String requestUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        return post("OpenAI兼容", "openai", requestUrl, apiKey, model, systemPrompt, userPrompt, requestOptions);
    }

    static String post(String name, String profileName, String requestUrl, String apiKey, String model,
                       String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        boolean noUrl = requestUrl == null || requestUrl.isBlank();
        if (noUrl || apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] " + name + (noUrl ? " API URL" : " API Key") + " 未设置。");
            return "";
        }
        AIModelProfiles.Profile profile = AIModelProfiles.get(profileName, model);
        JsonObject body = new JsonObject();
        body.addProperty("model", model == null ? "" : model.trim());
        body.addProperty("temperature", profile.temperature());
        body.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        JsonArray messages = new JsonArray();
        for (String[] role : new String[][]{{"system", systemPrompt}, {"user", userPrompt}}) {
            JsonObject message = new JsonObject();
            message.addProperty("role", role[0]);
            message.addProperty("content", role[1]);
            messages.add(message);
        }
        body.add("messages", messages);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(requestUrl.trim()))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(profile.requestTimeoutSeconds()))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds())).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                System.err.println("[Spore AI] " + name + " 请求失败，状态码：" + response.statusCode() + "，返回：" + response.body());
                return "";
            }
            AIUsageLogger.logRequestUsage(name, response.body(), systemPrompt, userPrompt, requestOptions);
            return response.body();
        } catch (Exception e) {
            System.err.println("[Spore AI] " + name + " 通信失败：" + e);
            return "";
        }
    }
}
