// Stand-in for Minecraft's number, string and int-array tags, in one record.
package net.minecraft.nbt;

record PrimitiveTag(byte getId, Object value) implements Tag {
    PrimitiveTag(int id, Object value) { this((byte) id, value); }
}
