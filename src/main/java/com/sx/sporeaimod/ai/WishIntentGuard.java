package com.sx.sporeaimod.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

public final class WishIntentGuard {
    private static final List<String> WISH_WORDS = List.of(
            "召唤", "派出", "派遣", "放出", "叫出", "部署", "summon", "spawn", "deploy");

    private WishIntentGuard() {
    }

    public static String augmentPrompt(String prompt) {
        return hasWish(prompt) ? prompt
                + "\n\n【愿望约束】\n玩家本次提出了召唤请求。calamity 只能填写玩家点名要求的单位；玩家没有要求的单位一律不要部署。" : prompt;
    }

    public static String sanitize(String guardedPrompt, String responseBody) {
        if (hasWish(guardedPrompt)) {
            return responseBody;
        }
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            boolean changed = false;
            for (JsonElement choice : root.getAsJsonArray("choices")) {
                JsonObject message = choice.getAsJsonObject().getAsJsonObject("message");
                String content = message.get("content").getAsString();
                JsonObject reply = JsonParser.parseString(
                        content.substring(content.indexOf('{'), content.lastIndexOf('}') + 1)).getAsJsonObject();
                if (reply.remove("calamity") != null) {
                    message.addProperty("content", reply.toString());
                    changed = true;
                }
            }
            return changed ? root.toString() : responseBody;
        } catch (RuntimeException e) {
            return responseBody;
        }
    }

    private static boolean hasWish(String prompt) {
        int start = prompt.indexOf("【玩家发言】");
        if (start < 0) {
            return false;
        }
        int end = prompt.indexOf("\n【", start + 1);
        end = end < 0 ? prompt.length() : end;
        // The section reads "name：message"; only the message is the player's words.
        int said = prompt.indexOf('：', start);
        String line = prompt.substring(said < 0 || said > end ? start : said + 1, end).toLowerCase(Locale.ROOT);
        return WISH_WORDS.stream().anyMatch(line::contains);
    }
}
