// Stand-in for Minecraft's HolderLookup (saved data gets null).
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
