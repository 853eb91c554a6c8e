/** Stand-in for NeoForge's PacketDistributor. */
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() { }

    /**
     * Encodes, decodes and handles the payload in-process at once, with no network between the
     * sides.
     */
    public static void sendToServer(CustomPacketPayload payload) { NetworkRegistry.send(payload, null); }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { NetworkRegistry.send(payload, player); }
}
