package net.minecraft.network.codec;

/** Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> extends StreamDecoder<B, V> {
    void encode(B buffer, V value);
}
