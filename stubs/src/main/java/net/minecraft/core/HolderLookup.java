// Stand-in for Minecraft's HolderLookup: only the Provider type that save/load signatures carry.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}
