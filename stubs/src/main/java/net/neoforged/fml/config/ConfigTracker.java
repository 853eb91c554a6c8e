/** Stand-in for FML's ConfigTracker: the registered config files, loaded from TOML. */
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.*;

import net.neoforged.fml.ModContainer;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final Map<String, ModConfig> fileMap = new LinkedHashMap<>();

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container) {
        return registerConfig(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        ModConfig config = new ModConfig(type, spec, container, fileName);
        fileMap.put(fileName, config);
        return config;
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
