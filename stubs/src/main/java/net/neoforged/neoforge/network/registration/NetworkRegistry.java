package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in for NeoForge's NetworkRegistry: the registered payloads, and one in-memory connection between the stand-in
 * client and its server player. Each payload is written with its codec and read back before the other side handles it.
 */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                 IPayloadHandler<T> handler, boolean toServer) {
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new HashMap<>();
    private static ServerPlayer clientPlayer;

    private NetworkRegistry() {
    }

    public static void reset() {
        PAYLOADS.clear();
        clientPlayer = null;
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        PAYLOADS.put(type.id(), new Registration<>(codec, handler, toServer));
    }

    /** The stand-in client joins as this player: what it sends arrives as this player, what this player is sent reaches it. */
    public static void connectClient(ServerPlayer player) {
        clientPlayer = player;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(CustomPacketPayload payload, boolean toServer,
                                                            ServerPlayer target) {
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer || toServer && clientPlayer == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent to the "
                    + (toServer ? "server" : "client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buf, (T) payload);
        if (toServer || target == clientPlayer) {
            T received = registration.codec().decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left bytes unread");
            }
            registration.handler().handle(received, () -> clientPlayer);
        }
    }
}
