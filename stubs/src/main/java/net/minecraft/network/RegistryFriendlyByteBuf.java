package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Stand-in for Minecraft's RegistryFriendlyByteBuf: the play-phase buffer payload codecs are given (no registry access here). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
