// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) { checkType(tag); return list.set(index, tag); }

    @Override
    public void add(int index, Tag tag) { checkType(tag); list.add(index, tag); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    private void checkType(Tag tag) {
        if (!list.isEmpty() && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
    }

    public byte getElementType() { return list.isEmpty() ? 0 : type; }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public String getString(int i) { return i >= 0 && i < size() && get(i).getId() == TAG_STRING ? get(i).getAsString() : ""; }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag tag : list) {
            tag.write(out);
        }
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override
    public String getAsString() { return list.toString(); }
}
