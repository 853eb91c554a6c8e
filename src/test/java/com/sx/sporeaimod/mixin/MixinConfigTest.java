package com.sx.sporeaimod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class MixinConfigTest {
    private static final String PACKAGE = "com.sx.sporeaimod.mixin";
    private static final String SPORE_MARKER = "com/Harbinger/Spore/Sentities/BasicInfected/InfectedPillager.class";

    @Test
    void configListsEveryMixinOfThePackageWithThePlugin() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("spore_ai.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals(PACKAGE, config.get("package").getAsString());
        assertEquals(SporeAiMixinPlugin.class.getName(), config.get("plugin").getAsString());
        Set<String> listed = new TreeSet<>();
        config.getAsJsonArray("mixins").forEach(name -> listed.add(name.getAsString()));
        Set<String> inPackage;
        Path dir = Path.of(SporeAiMixinPlugin.class.getResource("SporeAiMixinPlugin.class").toURI()).getParent();
        try (Stream<Path> files = Files.list(dir)) {
            inPackage = files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith("Mixin.class"))
                    .map(f -> f.substring(0, f.length() - 6)).collect(Collectors.toCollection(TreeSet::new));
        }
        assertEquals(inPackage, listed);
    }

    @Test
    void sporeMixinsApplyOnlyWhenSporeIsInstalled() throws Exception {
        for (boolean spore : new boolean[]{false, true}) {
            IMixinConfigPlugin plugin = new PluginLoader(spore).plugin();
            plugin.onLoad(PACKAGE);
            for (String gated : new String[]{"SporeInfectionAffiliationMixin", "SporeEvolutionAffiliationMixin",
                    "SporeHazmatEvolutionAffiliationMixin"}) {
                assertEquals(spore, plugin.shouldApplyMixin("target", PACKAGE + "." + gated), gated);
            }
            assertTrue(plugin.shouldApplyMixin("target", PACKAGE + ".SporeTumorLineageMixin"));
        }
    }

    /** Defines the plugin itself, so its getClass().getClassLoader() is this loader; sees Spore's marker on demand. */
    private static final class PluginLoader extends ClassLoader {
        private final boolean spore;

        PluginLoader(boolean spore) {
            super(MixinConfigTest.class.getClassLoader());
            this.spore = spore;
        }

        IMixinConfigPlugin plugin() throws Exception {
            String name = SporeAiMixinPlugin.class.getName();
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                byte[] bytes = in.readAllBytes();
                return (IMixinConfigPlugin) defineClass(name, bytes, 0, bytes.length).getConstructor().newInstance();
            }
        }

        @Override
        public URL getResource(String name) {
            return !name.equals(SPORE_MARKER) ? super.getResource(name)
                    : spore ? getParent().getResource("spore_ai.mixins.json") : null;
        }
    }
}
