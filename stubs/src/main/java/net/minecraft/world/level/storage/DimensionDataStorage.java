// Stand-in for Minecraft's DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            if (!Files.exists(dataFolder.resolve(name + ".dat"))) return factory.constructor().get();
            // Reads a Java-serialized tag with null registries, not Minecraft's compressed NBT
            // file.
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(dataFolder.resolve(name + ".dat")))) {
                return factory.deserializer().apply((CompoundTag) in.readObject(), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                // Written by Java serialization, not as Minecraft's compressed NBT with a data
                // version.
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(
                        Files.createDirectories(dataFolder).resolve(name + ".dat")))) {
                    out.writeObject(data.save(new CompoundTag(), null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                data.setDirty(false);
            }
        });
    }

    // Stand-in hook.
    public void clearCache() { cache.clear(); }
}
