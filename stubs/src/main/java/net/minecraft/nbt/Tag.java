// Stand-in for Minecraft's Tag (saved with Java serialization).
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
    int TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();
}
