/*
 * Client screen for editing the AI connection settings. A button cycles through the provider
 * presets, and three text boxes hold the endpoint, key and model. Save writes all four values into
 * HiveConfig, persists the spec and returns to the parent screen. Until Save is pressed the edits
 * live only in this screen's fields, so Cancel or closing discards them.
 */
package com.sx.sporeaimod;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AIConfigScreen extends Screen {
    private final Screen parent;
    /**
     * Starts from the stored preset and changes only locally as the button is clicked; it is
     * written back only on Save.
     */
    private HiveConfig.AIProviderPreset preset = HiveConfig.AI_PROVIDER_PRESET.get();
    private EditBox url, key, model;

    public AIConfigScreen(Screen parent) {
        super(Component.translatable("spore_ai.configuration.DeepSeek"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int x = width / 2 - 150;
        addRenderableWidget(Button.builder(presetLabel(), b -> {
            HiveConfig.AIProviderPreset[] all = HiveConfig.AIProviderPreset.values();
            // Wraps around with modulo: on the last constant, (ordinal + 1) % length gives 0,
            // which returns to the first preset.
            preset = all[(preset.ordinal() + 1) % all.length];
            b.setMessage(presetLabel());
        }).bounds(x, 30, 300, 20).build());
        url = box("apiUrl", HiveConfig.API_URL.get(), 60);
        key = box("apiKey", HiveConfig.API_KEY.get(), 90);
        model = box("model", HiveConfig.MODEL.get(), 120);
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.configuration.save"), b -> {
            HiveConfig.AI_PROVIDER_PRESET.set(preset);
            // Values are trimmed before they are stored, so leading or trailing spaces typed into
            // a box never reach the config.
            HiveConfig.API_URL.set(url.getValue().trim());
            HiveConfig.API_KEY.set(key.getValue().trim());
            HiveConfig.MODEL.set(model.getValue().trim());
            // Writes the spec to its file after the four set calls; without this step the edits
            // would exist only in memory.
            HiveConfig.SPEC.save();
            onClose();
        }).bounds(x, 160, 146, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.configuration.cancel"), b -> onClose())
                .bounds(x + 154, 160, 146, 20).build());
    }

    private Component presetLabel() {
        return Component.translatable("spore_ai.configuration.aiProviderPreset").append("：" + preset.name());
    }

    /**
     * Places a 90-wide label at the left edge and a 200-wide box starting 100 pixels further right
     * on the same row, so the pair spans the same 300 pixels as the buttons.
     */
    private EditBox box(String name, String value, int y) {
        Component label = Component.translatable("spore_ai.configuration." + name);
        addRenderableWidget(new StringWidget(width / 2 - 150, y, 90, 20, label, font));
        EditBox box = addRenderableWidget(new EditBox(font, width / 2 - 50, y, 200, 20, label));
        // The length limit is raised before setValue, which keeps stored values longer than the
        // box's default limit from being cut short.
        box.setMaxLength(512);
        box.setValue(value);
        return box;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
