/*
 * Sends each server chat message to the nearest active mind: it records a chat attention entry,
 * then passes the raw text to HivemindAIController. Chat with no mind in range is ignored.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindRelationChatListener {
    private MindRelationChatListener() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId != null) {
            // Timestamped with the game time of the player's own level.
            MindAttentionTracker.global().record(player.getUUID(), mindId, MindAttentionTracker.AttentionKind.CHAT,
                    player.serverLevel().getGameTime());
            HivemindAIController.onPlayerChat(player, mindId, event.getRawText());
        }
    }

    public static void clearServer(MinecraftServer server) {
    }
}
