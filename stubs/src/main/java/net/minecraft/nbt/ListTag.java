// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() { return TAG_LIST; }

    /**
     * An index outside the list throws here, where Minecraft gives an empty CompoundTag.
     */
    public CompoundTag getCompound(int i) { return get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
}
