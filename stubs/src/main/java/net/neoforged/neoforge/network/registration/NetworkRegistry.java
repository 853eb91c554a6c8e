package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in for NeoForge's NetworkRegistry: the payloads registered this run and one in-memory connection between the
 * stand-in client and the server player it plays as. Every payload is written with its codec and read back from the
 * bytes before the handler on the other side runs.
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
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, toServer)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    /** The stand-in client joins the server as this player; payloads sent to the server arrive as it. */
    public static void connectClient(ServerPlayer player) {
        clientPlayer = player;
    }

    public static ServerPlayer clientPlayer() {
        return clientPlayer;
    }

    /** Delivers to the server as the client's player, or to the client when the target is the client's player. */
    public static void send(CustomPacketPayload payload, boolean toServer, ServerPlayer target) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent to the "
                    + (toServer ? "server" : "client"));
        }
        if (toServer && clientPlayer == null) throw new IllegalStateException("The stand-in client is not connected");
        deliver(registration, payload, toServer ? clientPlayer : target, toServer || target == clientPlayer);
    }

    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload,
                                                                Player player, boolean received) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        @SuppressWarnings("unchecked")
        T sent = (T) payload;
        registration.codec().encode(buf, sent);
        if (!received) return;
        T decoded = registration.codec().decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        registration.handler().handle(decoded, () -> player);
    }
}
