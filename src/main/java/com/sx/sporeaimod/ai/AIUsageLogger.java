package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class AIUsageLogger {
    private AIUsageLogger() {
    }

    public static void logRequestUsage(String label, String body, String systemPrompt, String userPrompt, AIRequestOptions options) {
        String usage = "未返回";
        try {
            JsonObject counts = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("usage");
            usage = "输入 " + counts.get("prompt_tokens") + "，输出 " + counts.get("completion_tokens")
                    + "，合计 " + counts.get("total_tokens");
        } catch (RuntimeException ignored) {
        }
        System.out.println("[Spore AI] " + label + " 用量（" + options.route() + "）：" + usage + " tokens。");
    }
}
