/*
 * Acts on each post-tick only when AUTO_CREATE_PROTO is on, so turning that setting off also stops
 * delayed respawns. Whether a respawn is due is judged against overworld game time.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ensures the proto exists and advances delayed proto respawns each server tick.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindCoreRespawnTickDriver {
    private MindCoreRespawnTickDriver() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!HiveConfig.AUTO_CREATE_PROTO.get()) {
            return;
        }

        MinecraftServer server = event.getServer();
        HiveBrain.INSTANCE.ensureProto(server);

        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        // Each mind whose respawn is due at this time is respawned under its existing id.
        for (UUID mindId : hive.getRespawnReadyMindIds(now)) {
            HiveBrain.INSTANCE.respawnMindWithId(server, mindId);
        }
    }

}
