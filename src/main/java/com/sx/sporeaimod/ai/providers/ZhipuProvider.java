/*
 * Sends one chat-completion request to the Zhipu GLM endpoint and returns the raw JSON response
 * text. ask checks the URL and key, then reads the per-model profile for sampling, thinking and
 * timeouts. It builds a body with a system message and a user message and posts it to the
 * configured URL as given, trimmed, with no path added. Failures are logged to standard error and
 * returned as an empty string.
 */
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

public final class ZhipuProvider implements AIProvider {
    @Override
    public String ask(String requestUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        if (requestUrl == null || requestUrl.isBlank()) {
            System.err.println("[Spore AI] Zhipu API URL 未设置。");
            return "";
        }
        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] Zhipu API Key 未设置。");
            return "";
        }

        // A null model becomes an empty name, which is used both for the profile lookup and in the
        // request body.
        String trimmedModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("zhipu", trimmedModel);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds()))
                .build();

        JsonObject body = new JsonObject();
        body.addProperty("model", trimmedModel);
        body.addProperty("temperature", profile.temperature());
        // Sends whichever token limit is smaller, the profile's or the caller's.
        body.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        body.addProperty("stream", profile.streamEnabled());
        JsonObject thinking = new JsonObject();
        thinking.addProperty("type", profile.thinkingEnabled() ? "enabled" : "disabled");
        body.add("thinking", thinking);
        // reasoning_effort is sent only when thinking is on and the profile gives a non-blank
        // value; otherwise the field is left out of the body entirely.
        if (profile.thinkingEnabled() && !profile.reasoningEffort().isBlank()) {
            body.addProperty("reasoning_effort", profile.reasoningEffort());
        }

        JsonArray messages = new JsonArray();
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        // The realtime-mode instruction goes after the caller's system prompt, and the combined
        // text is also what the usage logger receives.
        String realtimeSystemPrompt = systemPrompt
                + "\n【实时游戏模式】这是 Minecraft 实时交互请求。请优先快速完成判断，不要进行冗长推理；只输出满足协议所需的最小 JSON，不要添加解释文本。";
        systemMessage.addProperty("content", realtimeSystemPrompt);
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
                System.err.println("[Spore AI] Zhipu/GLM 请求失败，状态码：" + statusCode);
                System.err.println("[Spore AI] 返回：" + response.body());
                return "";
            }
            // Only 2xx responses are logged for usage; the body is returned whole, leaving reply
            // extraction to the caller.
            AIUsageLogger.logRequestUsage("智谱GLM", response.body(), realtimeSystemPrompt, userPrompt, requestOptions);
            return response.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] Zhipu/GLM 请求超时。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] Zhipu/GLM 通信失败：" + e.getMessage());
            return "";
        }
    }
}
