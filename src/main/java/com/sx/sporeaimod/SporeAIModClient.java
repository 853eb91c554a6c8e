package com.sx.sporeaimod;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

// Client-only: a dedicated server never loads this class or the screens it names.
final class SporeAIModClient {
    private SporeAIModClient() {
    }

    static void registerConfigScreen(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new ConfigurationScreen(mod, parent, AIConfigurationSectionScreen::new));
    }
}
