package net.minecraft.network.codec;

/** Stand-in for Minecraft's StreamMemberEncoder: an encoder written as a method of the value. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
