/** Stand-in for FML's ConfigTracker. */
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Path;
import java.util.*;
import net.neoforged.fml.ModContainer;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final Map<String, ModConfig> fileMap = new LinkedHashMap<>();

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        // A second registration under the same file name silently replaces the first here, whereas
        // FML's tracker rejects the conflict.
        fileMap.put(fileName, new ModConfig(type, spec, container.getModId(), fileName));
    }

    public List<ModConfig> configSet(ModConfig.Type type) {
        return fileMap.values().stream().filter(c -> c.getType() == type).toList();
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        configDir.toFile().mkdirs();
        for (ModConfig config : configSet(type)) {
            CommentedFileConfig data = CommentedFileConfig.builder(configDir.resolve(config.getFileName()),
                    TomlFormat.instance()).preserveInsertionOrder().sync().build();
            data.load();
            config.getSpec().acceptConfig(new Loaded(data));
        }
    }

    private record Loaded(CommentedFileConfig config) implements IConfigSpec.ILoadedConfig {
        public void save() { config.save(); }
    }
}
