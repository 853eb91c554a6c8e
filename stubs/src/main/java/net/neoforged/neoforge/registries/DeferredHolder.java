// Stand-in for NeoForge's DeferredHolder.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;

    DeferredHolder(ResourceKey<R> key) { this.key = key; }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Looks the value up on each call, where NeoForge's holder binds once and reuses it.
        return (T) Objects.requireNonNull(BuiltInRegistries.REGISTRY.get(key.registry()).get(key.location()), "Unbound " + key);
    }
}
