/*
 * Bridges in-game events to the AI backend for a mind. Player chat and relation events become a
 * prompt built from the mind's name, its personality block and the tone for the player's affection
 * stage. The request runs on a single daemon thread, and the reply is applied back on the server
 * thread. A ticket from WarCommandServerChatBridge is held per request, and the reply takes effect
 * only if releasing that ticket succeeds. An applied reply can speak to the player, change their
 * affection and deploy a calamity.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class HivemindAIController {
    /**
     * One worker thread handles requests one at a time in submission order; it is a daemon, so a
     * pending call does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Spore AI voice");
        thread.setDaemon(true);
        return thread;
    });

    private HivemindAIController() {
    }

    public static double getAffection(ServerPlayer player, UUID mindId) {
        return HiveWorldData.get(player.serverLevel()).getAffection(mindId, player.getUUID());
    }

    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        // Only online players with affection above 0 count; the highest value wins, and null is
        // returned when no player qualifies.
        return level.getServer().getPlayerList().getPlayers().stream().filter(p -> getAffection(p, mindId) > 0.0D)
                .max(Comparator.comparingDouble(p -> getAffection(p, mindId))).orElse(null);
    }

    public static void grantAdvancement(ServerPlayer player, String id) {
        if (player != null) {
            // Advancement ids are looked up in the spore_ai namespace; a null player or an unknown
            // id does nothing.
            AdvancementHolder holder = player.server.getAdvancements()
                    .get(ResourceLocation.fromNamespaceAndPath("spore_ai", id));
            if (holder != null) {
                player.getAdvancements().award(holder, "granted");
            }
        }
    }

    public static void sendSystemFailure(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.GRAY));
    }

    public static void enqueueMindRelationEvent(ServerPlayer player, UUID mindId, String description) {
        enqueue(player, mindId, AIRequestRoute.DIALOGUE, description);
    }

    static void onPlayerChat(ServerPlayer player, UUID mindId, String message) {
        if (!message.isBlank()) {
            // Blank messages are dropped; others go out on the ACTION route as a fixed header line
            // followed by the player's name and the trimmed text.
            enqueue(player, mindId, AIRequestRoute.ACTION, "【玩家发言】\n" + player.getName().getString() + "：" + message.trim());
        }
    }

    public static void invalidateLifecycleTransactions(UUID mindId) {
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
    }

    public static String affectionStage(double affection) {
        // Affection falls into bands: below 25 STRANGER, below 50 FAMILIAR, below 75 CLOSE,
        // otherwise DEVOTED. For example, both 50 and 74.9 give CLOSE.
        return affection < 25.0D ? "STRANGER" : affection < 50.0D ? "FAMILIAR" : affection < 75.0D ? "CLOSE" : "DEVOTED";
    }

    private static void enqueue(ServerPlayer player, UUID mindId, AIRequestRoute route, String tail) {
        // With AI disabled, nothing is queued and no ticket is held.
        if (!HiveConfig.ENABLE_AI.get()) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(player.serverLevel());
        String name = hive.getMindName(mindId);
        // The prompt is built on the server thread, so world data is read here and only the
        // finished string crosses to the worker.
        String prompt = "你是蜂巢心智「" + name + "」。\n\n" + MindPersonalityNetwork.promptBlock(hive, mindId) + "\n\n"
                + MindDialogueTonePolicy.render(affectionStage(getAffection(player, mindId)), hive.getMetaState(mindId) == 1)
                + tail;
        // The ticket is taken before submission; releasing it on the server thread decides whether
        // the reply is still applied.
        long ticket = WarCommandServerChatBridge.hold(mindId);
        EXECUTOR.execute(() -> {
            Reply reply = Reply.parse(AIClient.ask(mindId, prompt,
                    AIRequestOptions.forDecision(new PromptRouteDecision(route), 0,
                            route == AIRequestRoute.ACTION ? 8 : 0, 0, 0)));
            // The result is handed back to the server thread because world data and players are
            // only touched there.
            player.server.execute(() -> {
                // Looks the player up again by UUID, so nothing is applied to a player who left
                // while the request ran.
                ServerPlayer target = player.server.getPlayerList().getPlayer(player.getUUID());
                // release comes first in the condition, so the ticket is freed even when the reply
                // failed to parse or the player is gone.
                if (WarCommandServerChatBridge.release(ticket) && reply != null && target != null) {
                    apply(target, mindId, name, reply);
                }
            });
        });
    }

    private static void apply(ServerPlayer player, UUID mindId, String name, Reply reply) {
        if (!reply.speech().isBlank()) {
            player.sendSystemMessage(Component.literal("[" + name + " -> " + player.getName().getString() + "] "
                    + reply.speech()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Adds the delta to the current affection; setAffection clamps the sum to 0 to 100.
        if (reply.affectionDelta() != 0.0D) {
            HiveWorldData.get(player.serverLevel()).setAffection(mindId, player.getUUID(), getAffection(player, mindId) + reply.affectionDelta());
        }
        if (!reply.calamity().isBlank()) {
            // A non-blank calamity name is deployed as PERSONAL for this player.
            CalamityDeploymentService.Runtime.deploy(DeploymentPurpose.PERSONAL, player.serverLevel(), player,
                    player.getUUID(), null, null, reply.calamity(), null, false, null, null);
        }
    }

    record Reply(String speech, double affectionDelta, String calamity) {
        /**
         * Reads choices[0].message.content from the response body. If the content has a {...}
         * span, that span is parsed as JSON for speech, affection_delta and calamity; otherwise
         * the whole content becomes the speech. Any parse failure returns null, which the caller
         * treats as no reply.
         */
        static Reply parse(String body) {
            try {
                String content = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices").get(0)
                        .getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
                // Takes the first '{' through the last '}', so text around the JSON is ignored;
                // for example, ok {"speech":"hi"} end yields {"speech":"hi"}.
                int start = content.indexOf('{'), end = content.lastIndexOf('}');
                if (start < 0 || end < start) {
                    return new Reply(content.trim(), 0.0D, "");
                }
                JsonObject object = JsonParser.parseString(content.substring(start, end + 1)).getAsJsonObject();
                return new Reply(text(object, "speech"),
                        present(object, "affection_delta") ? object.get("affection_delta").getAsDouble() : 0.0D,
                        text(object, "calamity"));
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static String text(JsonObject object, String key) {
            return present(object, key) ? object.get(key).getAsString().trim() : "";
        }

        private static boolean present(JsonObject object, String key) {
            // A JSON null counts as absent, so the field falls back to its default instead of
            // throwing.
            return object.has(key) && !object.get(key).isJsonNull();
        }
    }
}
