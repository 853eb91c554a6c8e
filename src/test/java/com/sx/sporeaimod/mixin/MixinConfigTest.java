/*
 * Checks the mixin configuration resource and the plugin that gates Spore-dependent mixins. One
 * test parses the JSON and loads every listed mixin class; the other runs two copies of the
 * plugin, one loaded through a class loader that reports resources under the Spore package, and
 * expects the three gated affiliation mixins only from that copy.
 */
package com.sx.sporeaimod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import java.net.*;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class MixinConfigTest {
    static final String PACKAGE = "com.sx.sporeaimod.mixin";

    @Test
    void configListsEveryMixinOfThePackageWithThePlugin() throws Exception {
        JsonObject config = JsonParser.parseString(new String(getClass().getResourceAsStream("/spore_ai.mixins.json").readAllBytes())).getAsJsonObject();
        assertEquals(PACKAGE, config.get("package").getAsString());
        assertEquals(SporeAiMixinPlugin.class.getName(), config.get("plugin").getAsString());
        assertEquals(9, config.getAsJsonArray("mixins").size());
        // Class.forName throws for any listed name that has no class in the package.
        for (var name : config.getAsJsonArray("mixins")) Class.forName(PACKAGE + "." + name.getAsString());
    }

    @Test
    void sporeMixinsApplyOnlyWhenSporeIsInstalled() throws Exception {
        URL classes = SporeAiMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader withSpore = new URLClassLoader(new URL[]{classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Loading the plugin here instead of delegating ties it to this loader, so its
                // resource lookups see the faked Spore classes.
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
            // The tumor lineage mixin applies whether or not Spore is present.
            assertTrue(plugin.shouldApplyMixin("target", PACKAGE + ".SporeTumorLineageMixin"));
        }
    }
}
