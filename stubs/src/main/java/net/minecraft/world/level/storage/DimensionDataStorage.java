// Stand-in for Minecraft's DimensionDataStorage: saved data in <name>.dat files (gzipped, Java-serialized tags).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            Path file = dataFolder.resolve(name + ".dat");
            if (!Files.exists(file)) {
                return factory.constructor().get();
            }
            try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                return factory.deserializer().apply((CompoundTag) in.readObject(), null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                try {
                    Files.createDirectories(dataFolder);
                    try (ObjectOutputStream out = new ObjectOutputStream(
                            new GZIPOutputStream(Files.newOutputStream(dataFolder.resolve(name + ".dat"))))) {
                        out.writeObject(data.save(new CompoundTag(), null));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                data.setDirty(false);
            }
        });
    }

    /** Stand-in hook: forgets what is loaded, so the next read comes from the files (as after a restart). */
    public void clearCache() { cache.clear(); }
}
