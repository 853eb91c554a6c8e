/** Stand-in for NeoForge's NetworkRegistry. */
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.*;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration(StreamCodec codec, IPayloadHandler handler) { }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new HashMap<>();
    private static ServerPlayer clientPlayer;

    private NetworkRegistry() { }

    public static void reset() { PAYLOADS.clear(); clientPlayer = null; }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, IPayloadHandler<?> handler) {
        PAYLOADS.put(type.id(), new Registration(codec, handler));
    }

    public static void connectClient(ServerPlayer player) { clientPlayer = player; }

    public static void send(CustomPacketPayload payload, ServerPlayer target) {
        Registration registration = PAYLOADS.get(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buf, payload);
        // Only payloads sent to the server or to the connected player are handled, both decoded
        // and run on the calling thread; sends to other players are dropped.
        if (target == null || target == clientPlayer) {
            registration.handler().handle((CustomPacketPayload) registration.codec().decode(buf), () -> clientPlayer);
        }
    }
}
