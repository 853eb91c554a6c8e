package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The minds' voice: affection, advancements and the AI answers to relation events and chat. Asks
 * run off the server thread; their replies are applied back on it.
 */
public final class HivemindAIController {
    /** Criterion of every spore_ai advancement; they are granted by code only. */
    private static final String CRITERION = "granted";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Spore AI voice");
        thread.setDaemon(true);
        return thread;
    });
    /** Bumped when a mind's lifecycle changes; a reply asked under an older epoch is dropped. */
    private static final Map<UUID, Integer> EPOCHS = new ConcurrentHashMap<>();

    private HivemindAIController() {
    }

    public static double getAffection(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return 0.0D;
        }
        return hive(player.serverLevel()).getAffection(mindId, player.getUUID());
    }

    /**
     * The online player with the highest positive affection, or null.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return null;
        }
        HiveWorldData hive = hive(level);
        ServerPlayer favored = null;
        double best = 0.0D;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            double affection = hive.getAffection(mindId, player.getUUID());
            if (affection > best) {
                best = affection;
                favored = player;
            }
        }
        return favored;
    }

    public static void grantAdvancement(ServerPlayer player, String id) {
        if (player == null || id == null) {
            return;
        }
        AdvancementHolder holder = player.serverLevel().getServer().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("spore_ai", id));
        if (holder == null) {
            System.err.println("[Spore AI] Unknown advancement spore_ai:" + id);
            return;
        }
        player.getAdvancements().award(holder, CRITERION);
    }

    public static void sendSystemFailure(ServerPlayer player, String message) {
        if (player != null && message != null) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * The description brings its own 【…】 heading (MindConflictManager writes 【重要关系事实】).
     */
    public static void enqueueMindRelationEvent(ServerPlayer player, UUID mindId, String description) {
        enqueue(player, mindId, AIRequestRoute.DIALOGUE, description, () -> true);
    }

    /**
     * A chat line is held by the war-command bridge until its answer lands, since the answer may
     * deploy a calamity.
     */
    public static void onPlayerChat(ServerPlayer player, UUID mindId, String message) {
        if (message == null || message.isBlank() || !HiveConfig.ENABLE_AI.get()) {
            return;
        }
        long ticket = WarCommandServerChatBridge.hold(mindId);
        enqueue(player, mindId, AIRequestRoute.ACTION,
                "【玩家发言】\n" + player.getName().getString() + "：" + message.trim(),
                () -> WarCommandServerChatBridge.release(mindId, ticket));
    }

    public static void invalidateLifecycleTransactions(UUID mindId) {
        EPOCHS.merge(mindId, 1, Integer::sum);
    }

    public static String affectionStage(double affection) {
        return affection < 25.0D ? "STRANGER" : affection < 50.0D ? "FAMILIAR" : affection < 75.0D ? "CLOSE" : "DEVOTED";
    }

    /**
     * The prompt is built on the server thread; only the ask runs on the executor. The reply is
     * applied when the mind's epoch is unchanged and stillPending holds.
     */
    private static void enqueue(ServerPlayer player, UUID mindId, AIRequestRoute route, String tail,
                                BooleanSupplier stillPending) {
        if (!HiveConfig.ENABLE_AI.get()) {
            return;
        }
        MinecraftServer server = player.serverLevel().getServer();
        HiveWorldData hive = hive(player.serverLevel());
        String name = hive.getMindName(mindId);
        String prompt = "你是蜂巢心智「" + name + "」。\n\n" + MindPersonalityNetwork.promptBlock(hive, mindId) + "\n\n"
                + MindDialogueTonePolicy.render(affectionStage(getAffection(player, mindId)), hive.getMetaState(mindId) == 1)
                + tail;
        AIRequestOptions options = AIRequestOptions.forDecision(new PromptRouteDecision(route), 0, 0, 0, 0);
        int epoch = EPOCHS.getOrDefault(mindId, 0);
        UUID playerId = player.getUUID();
        EXECUTOR.execute(() -> {
            Reply reply;
            try {
                reply = Reply.parse(AIClient.ask(mindId, prompt, options));
            } catch (RuntimeException e) {
                System.err.println("[Spore AI] Mind answer failed: " + e);
                reply = null;
            }
            Reply answer = reply;
            server.execute(() -> {
                boolean current = stillPending.getAsBoolean() && EPOCHS.getOrDefault(mindId, 0) == epoch;
                ServerPlayer target = server.getPlayerList().getPlayer(playerId);
                if (current && answer != null && target != null) {
                    apply(target, mindId, name, answer);
                }
            });
        });
    }

    private static void apply(ServerPlayer player, UUID mindId, String name, Reply reply) {
        if (!reply.speech().isBlank()) {
            player.sendSystemMessage(Component.literal("[" + name + " -> " + player.getName().getString() + "] "
                    + reply.speech()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (reply.affectionDelta() != 0.0D) {
            HiveWorldData hive = hive(player.serverLevel());
            double next = Math.max(0.0D, Math.min(100.0D, hive.getAffection(mindId, player.getUUID()) + reply.affectionDelta()));
            hive.setAffection(mindId, player.getUUID(), next);
        }
        if (!reply.calamity().isBlank()) {
            // Personal deployments are paid from the player's own nutrient account.
            CalamityDeploymentService.Runtime.deploy(DeploymentPurpose.PERSONAL, player.serverLevel(), player,
                    player.getUUID(), null, null, reply.calamity(), null, false, null, null);
        }
    }

    private static HiveWorldData hive(ServerLevel level) {
        return HiveWorldData.get(level.getServer().overworld());
    }

    /**
     * The reply protocol object, read from choices[0].message.content of an OpenAI-form body.
     */
    record Reply(String speech, double affectionDelta, String calamity) {
        static Reply parse(String body) {
            if (body == null || body.isBlank()) {
                return null;
            }
            try {
                String content = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices").get(0)
                        .getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
                // Models sometimes wrap the object in a code fence or a sentence.
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start < 0 || end < start) {
                    return new Reply(content.trim(), 0.0D, "");
                }
                JsonObject object = JsonParser.parseString(content.substring(start, end + 1)).getAsJsonObject();
                JsonElement delta = object.get("affection_delta");
                return new Reply(text(object.get("speech")),
                        delta != null && delta.isJsonPrimitive() ? delta.getAsDouble() : 0.0D,
                        text(object.get("calamity")));
            } catch (RuntimeException e) {
                System.err.println("[Spore AI] Unreadable mind answer: " + e.getMessage());
                return null;
            }
        }

        private static String text(JsonElement element) {
            return element != null && element.isJsonPrimitive() ? element.getAsString().trim() : "";
        }
    }
}
