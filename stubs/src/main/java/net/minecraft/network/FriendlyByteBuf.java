/** Stand-in for Minecraft's FriendlyByteBuf. */
package net.minecraft.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import io.netty.buffer.*;
import io.netty.handler.codec.*;

public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    /**
     * Up to ten bytes are accepted here and cut to an int, unlike Minecraft, which throws once a
     * VarInt passes five bytes.
     */
    public int readVarInt() { return (int) readVarLong(); }

    public long readVarLong() {
        long value = 0;
        for (int i = 0; i < 10; i++) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << 7 * i;
            if (b >= 0) return value;
        }
        throw new RuntimeException("VarLong too big");
    }

    public FriendlyByteBuf writeVarInt(int value) { return writeVarLong(value & 0xFFFFFFFFL); }

    public FriendlyByteBuf writeVarLong(long value) {
        for (; (value & ~0x7FL) != 0; value >>>= 7) writeByte((int) (value & 0x7F) | 0x80);
        writeByte((int) value);
        return this;
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new EncoderException("String too big (max " + maxLength + ")");
        byte[] bytes = value.getBytes(UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > ByteBufUtil.utf8MaxBytes(maxLength) || length > readableBytes()) {
            throw new DecoderException("Bad string length " + length);
        }
        String value = readCharSequence(length, UTF_8).toString();
        if (value.length() > maxLength) throw new DecoderException("String longer than " + maxLength);
        return value;
    }
}
