package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Logs the token usage a provider reports, with the route and the prompt sizes sent.
 */
public final class AIUsageLogger {
    private AIUsageLogger() {
    }

    public static void logRequestUsage(String label, String body, String systemPrompt, String userPrompt, AIRequestOptions options) {
        String usage = "未返回";
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (root.has("usage") && root.get("usage").isJsonObject()) {
                JsonObject counts = root.getAsJsonObject("usage");
                usage = "输入 " + count(counts, "prompt_tokens") + "，输出 " + count(counts, "completion_tokens")
                        + "，合计 " + count(counts, "total_tokens");
            }
        } catch (Exception ignored) {
            // An unparsable body has no usage to report.
        }
        System.out.println("[Spore AI] " + label + " 用量（" + (options == null ? "?" : options.route())
                + "）：" + usage + " tokens；系统提示 " + length(systemPrompt) + " 字，用户提示 " + length(userPrompt) + " 字。");
    }

    private static String count(JsonObject usage, String key) {
        return usage.has(key) && usage.get(key).isJsonPrimitive() ? usage.get(key).getAsString() : "?";
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }
}
