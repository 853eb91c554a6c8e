// Stand-in for Minecraft's DimensionDataStorage: saved data in <name>.dat files (gzipped NBT).
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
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
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                return factory.deserializer().apply(NbtIo.read(in).getCompound("data"), HolderLookup.Provider.EMPTY);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), HolderLookup.Provider.EMPTY));
            root.putInt("DataVersion", 3955);
            try {
                Files.createDirectories(dataFolder);
                try (DataOutputStream out = new DataOutputStream(
                        new GZIPOutputStream(Files.newOutputStream(dataFolder.resolve(name + ".dat"))))) {
                    NbtIo.write(root, out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    /** Stand-in hook: forgets what is loaded, so the next read comes from the files (as after a restart). */
    public void clearCache() { cache.clear(); }
}
