// Stand-in for Minecraft's number, string and int-array tags, in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

final class PrimitiveTag implements Tag {
    final byte id;
    final Object value;

    PrimitiveTag(int id, Object value) { this.id = (byte) id; this.value = value; }

    Number number() { return value instanceof Number n ? n : 0; }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag copy() { return value instanceof int[] a ? new PrimitiveTag(id, a.clone()) : this; }

    @Override
    public String getAsString() { return value instanceof int[] a ? java.util.Arrays.toString(a) : value.toString(); }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(number().byteValue());
            case TAG_INT -> out.writeInt(number().intValue());
            case TAG_LONG -> out.writeLong(number().longValue());
            case TAG_FLOAT -> out.writeFloat(number().floatValue());
            case TAG_DOUBLE -> out.writeDouble(number().doubleValue());
            case TAG_STRING -> out.writeUTF((String) value);
            default -> {
                int[] a = (int[]) value;
                out.writeInt(a.length);
                for (int v : a) {
                    out.writeInt(v);
                }
            }
        }
    }
}
