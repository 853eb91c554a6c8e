package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * A player's chat goes to the player's active mind: it counts as attention, and the mind answers.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindRelationChatListener {
    /** Lines closer together than this still count as attention but get no second answer. */
    private static final long ANSWER_COOLDOWN_TICKS = 40L;
    /** Game time of each player's last answered line on the running server. */
    private static final Map<UUID, Long> LAST_ANSWERED = new ConcurrentHashMap<>();

    private MindRelationChatListener() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID mindId = player == null ? null : MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        MindAttentionTracker.global().record(player.getUUID(), mindId, MindAttentionTracker.AttentionKind.CHAT, now);
        Long last = LAST_ANSWERED.get(player.getUUID());
        if (last != null && now >= last && now - last < ANSWER_COOLDOWN_TICKS) {
            return;
        }
        LAST_ANSWERED.put(player.getUUID(), now);
        HivemindAIController.onPlayerChat(player, mindId, event.getRawText());
    }

    public static void clearServer(MinecraftServer server) {
        LAST_ANSWERED.clear();
    }
}
