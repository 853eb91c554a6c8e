package com.sx.sporeaimod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class MixinConfigTest {
    private static final String PACKAGE = "com.sx.sporeaimod.mixin";

    @Test
    void configListsEveryMixinOfThePackageWithThePlugin() throws Exception {
        JsonObject config = JsonParser.parseString(new String(getClass().getResourceAsStream("/spore_ai.mixins.json")
                .readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(PACKAGE, config.get("package").getAsString());
        assertEquals(SporeAiMixinPlugin.class.getName(), config.get("plugin").getAsString());
        Set<String> listed = new HashSet<>();
        config.getAsJsonArray("mixins").forEach(name -> listed.add(name.getAsString() + ".class"));
        try (Stream<Path> files = Files.list(Path.of(SporeAiMixinPlugin.class.getResource("SporeAiMixinPlugin.class").toURI()).getParent())) {
            assertEquals(files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith("Mixin.class"))
                    .collect(Collectors.toSet()), listed);
        }
    }

    @Test
    void sporeMixinsApplyOnlyWhenSporeIsInstalled() throws Exception {
        URL classes = SporeAiMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        // A copy of the plugin whose class loader sees Spore's marker.
        ClassLoader withSpore = new URLClassLoader(new URL[]{classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals(SporeAiMixinPlugin.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name) {
                return name.startsWith("com/Harbinger/Spore/") ? classes : super.getResource(name);
            }
        };
        for (IMixinConfigPlugin plugin : List.of(new SporeAiMixinPlugin(),
                (IMixinConfigPlugin) withSpore.loadClass(SporeAiMixinPlugin.class.getName()).getConstructor().newInstance())) {
            boolean spore = plugin.getClass() != SporeAiMixinPlugin.class;
            plugin.onLoad(PACKAGE);
            for (String gated : new String[]{"Infection", "Evolution", "HazmatEvolution"}) {
                assertEquals(spore, plugin.shouldApplyMixin("target", PACKAGE + ".Spore" + gated + "AffiliationMixin"), gated);
            }
            assertTrue(plugin.shouldApplyMixin("target", PACKAGE + ".SporeTumorLineageMixin"));
        }
    }
}
