// Stand-in for Minecraft's HolderLookup (no registry lookups are stood in for: saved data gets null).
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
