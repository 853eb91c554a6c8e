// Stand-in for FML's ConfigTracker: ModContainer.registerConfig hands configs here (a file name registered again
// replaces the earlier one); loadConfigs reads each TOML file into its spec and writes it back corrected.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        for (ModConfig config : configSet(type)) {
            Path file = configDir.resolve(config.getFileName());
            CommentedConfig data = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
            new TomlParser().parse(file, data, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
            config.getSpec().correct(data);
            Loaded loaded = new Loaded(data, file);
            loaded.save();
            config.getSpec().acceptConfig(loaded);
        }
    }

    private record Loaded(CommentedConfig config, Path path) implements IConfigSpec.ILoadedConfig {
        @Override
        public void save() {
            try {
                Files.createDirectories(path.toAbsolutePath().getParent());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            new TomlWriter().write(config, path, WritingMode.REPLACE);
        }
    }
}
