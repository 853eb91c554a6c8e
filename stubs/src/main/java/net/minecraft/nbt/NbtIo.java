// Stand-in for Minecraft's NbtIo.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
    }

    private static Tag readPayload(int id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return new PrimitiveTag(id, in.readByte());
            case Tag.TAG_INT: return new PrimitiveTag(id, in.readInt());
            case Tag.TAG_LONG: return new PrimitiveTag(id, in.readLong());
            case Tag.TAG_FLOAT: return new PrimitiveTag(id, in.readFloat());
            case Tag.TAG_DOUBLE: return new PrimitiveTag(id, in.readDouble());
            case Tag.TAG_STRING: return new PrimitiveTag(id, in.readUTF());
            case Tag.TAG_INT_ARRAY:
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new PrimitiveTag(id, data);
            case Tag.TAG_LIST:
                byte type = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(readPayload(type, in));
                }
                return list;
            case Tag.TAG_COMPOUND:
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.put(key, readPayload(t, in));
                }
                return tag;
            default: throw new IOException("Unsupported tag type " + id);
        }
    }
}
