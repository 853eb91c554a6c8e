package com.sx.sporeaimod.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;

/**
 * Lets a reply deploy a unit only when the player asked for one. A wish is a summon request in the
 * player's line, the 【玩家发言】 block of the prompt.
 */
public final class WishIntentGuard {
    private static final String PLAYER_HEADING = "【玩家发言】";
    private static final List<String> WISH_WORDS = List.of(
            "召唤", "派出", "派遣", "放出", "叫出", "部署", "summon", "spawn", "deploy");
    private static final String WISH_RULE = "\n\n【愿望约束】\n玩家本次提出了召唤请求。calamity 只能填写玩家点名要求的单位；玩家没有要求的单位一律不要部署。";

    private WishIntentGuard() {
    }

    public static String augmentPrompt(String prompt) {
        String base = prompt == null ? "" : prompt;
        return hasWish(base) ? base + WISH_RULE : base;
    }

    /**
     * Without a wish, the calamity field is removed from each choice's reply object. A body or
     * content that cannot be read comes back as it was.
     */
    public static String sanitize(String guardedPrompt, String responseBody) {
        if (responseBody == null || responseBody.isBlank() || hasWish(guardedPrompt)) {
            return responseBody;
        }
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            boolean changed = false;
            for (JsonElement choice : root.getAsJsonArray("choices")) {
                JsonObject message = choice.getAsJsonObject().getAsJsonObject("message");
                String content = message.get("content").getAsString();
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start < 0 || end < start) {
                    continue;
                }
                JsonObject reply = JsonParser.parseString(content.substring(start, end + 1)).getAsJsonObject();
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
        if (prompt == null) {
            return false;
        }
        int start = prompt.indexOf(PLAYER_HEADING);
        if (start < 0) {
            return false;
        }
        int end = prompt.indexOf("\n【", start + PLAYER_HEADING.length());
        String line = prompt.substring(start + PLAYER_HEADING.length(), end < 0 ? prompt.length() : end).toLowerCase(Locale.ROOT);
        return WISH_WORDS.stream().anyMatch(line::contains);
    }
}
