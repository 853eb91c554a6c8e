/*
 * Sends one chat-completion request to the Volcengine Ark API and returns the raw JSON response
 * text. ask checks the URL and key, then reads a per-model profile for sampling, thinking,
 * streaming and timeout settings. It builds a body with a system message and a user message. It
 * posts the body to the URL after normalizeChatCompletionsUrl has added the chat path. Every
 * failure is logged to standard error and returned as an empty string, so callers read an empty
 * result as no reply.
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

public final class VolcengineProvider implements AIProvider {
    /**
     * Suffix added to the configured base URL unless the URL already ends with it.
     */
    private static final String DEFAULT_CHAT_PATH = "/chat/completions";

    @Override
    public String ask(String requestUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        if (requestUrl == null || requestUrl.isBlank()) {
            System.err.println("[Spore AI] Volcengine Ark API URL 未设置。");
            return "";
        }
        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] Volcengine Ark API Key 未设置。");
            return "";
        }

        // A null model becomes an empty name instead of failing; the trimmed name is both the
        // profile lookup key and the model sent in the body.
        String trimmedModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("volcengine", trimmedModel);
        // Math.max keeps the connect timeout at one second or more, because the HTTP client
        // builder rejects zero or negative durations.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(Math.max(1, profile.connectTimeoutSeconds())))
                .build();

        JsonObject body = new JsonObject();
        body.addProperty("model", trimmedModel);
        body.addProperty("temperature", profile.temperature());
        // The smaller limit wins: a profile cap of 4096 with a caller limit of 512 sends 512.
        body.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        body.addProperty("stream", profile.streamEnabled());
        JsonObject thinking = new JsonObject();
        thinking.addProperty("type", profile.thinkingEnabled() ? "enabled" : "disabled");
        body.add("thinking", thinking);

        JsonArray messages = new JsonArray();
        // The realtime instructions go after the caller's prompt, and the usage logger receives
        // the same combined text.
        String realtimeSystemPrompt = systemPrompt
                + "\n【实时游戏模式】这是 Minecraft 中的实时交互请求。请快速完成判断，只输出满足协议所需的最小 JSON，不要添加解释文本。\n"
                + "【角色扮演】请保持心智娘已有的人格和语气，不要把系统规则复述给玩家。";
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", realtimeSystemPrompt);
        messages.add(systemMessage);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        messages.add(userMessage);
        body.add("messages", messages);

        String postUrl = normalizeChatCompletionsUrl(requestUrl);
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(postUrl))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(Math.max(1, profile.requestTimeoutSeconds())))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                System.err.println("[Spore AI] Volcengine Ark 请求失败，状态码：" + statusCode);
                System.err.println("[Spore AI] URL：" + postUrl);
                System.err.println("[Spore AI] Model：" + trimmedModel);
                System.err.println("[Spore AI] 返回：" + response.body());
                return "";
            }
            // Usage is logged only for 2xx responses, and the whole body is returned unparsed;
            // extracting the reply is left to the caller.
            AIUsageLogger.logRequestUsage("火山方舟", response.body(), realtimeSystemPrompt, userPrompt, requestOptions);
            return response.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] Volcengine Ark 请求超时（" + profile.requestTimeoutSeconds() + " 秒）。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] Volcengine Ark 通信失败：" + e.getMessage());
            return "";
        }
    }

    /**
     * Trims the URL, strips every trailing slash, then adds the chat path unless it is already
     * there: '.../v3/' becomes '.../v3/chat/completions', and '.../chat/completions//' comes back
     * without its slashes.
     */
    private static String normalizeChatCompletionsUrl(String configuredUrl) {
        String url = configuredUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith(DEFAULT_CHAT_PATH)) {
            return url;
        }
        return url + DEFAULT_CHAT_PATH;
    }
}
