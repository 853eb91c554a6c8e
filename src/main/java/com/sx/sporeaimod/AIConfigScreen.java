package com.sx.sporeaimod;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Edits the DeepSeek section: provider preset, URL, key and model. Save writes the config file; Cancel keeps it. */
public final class AIConfigScreen extends Screen {
    private final Screen parent;
    private HiveConfig.AIProviderPreset preset = HiveConfig.AI_PROVIDER_PRESET.get();
    private EditBox url;
    private EditBox key;
    private EditBox model;

    public AIConfigScreen(Screen parent) {
        super(Component.translatable("spore_ai.configuration.DeepSeek"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(presetLabel(), b -> {
            HiveConfig.AIProviderPreset[] all = HiveConfig.AIProviderPreset.values();
            preset = all[(preset.ordinal() + 1) % all.length];
            b.setMessage(presetLabel());
        }).build());
        url = box("apiUrl", HiveConfig.API_URL.get());
        key = box("apiKey", HiveConfig.API_KEY.get());
        model = box("model", HiveConfig.MODEL.get());
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.configuration.save"), b -> save()).build());
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.configuration.cancel"), b -> onClose()).build());
    }

    private Component presetLabel() {
        return Component.translatable("spore_ai.configuration.aiProviderPreset").append("：" + preset.name());
    }

    private EditBox box(String name, String value) {
        EditBox box = new EditBox(font, 300, 20, Component.translatable("spore_ai.configuration." + name));
        box.setMaxLength(512);
        box.setValue(value);
        return addRenderableWidget(box);
    }

    private void save() {
        HiveConfig.AI_PROVIDER_PRESET.set(preset);
        HiveConfig.API_URL.set(url.getValue().trim());
        HiveConfig.API_KEY.set(key.getValue().trim());
        HiveConfig.MODEL.set(model.getValue().trim());
        HiveConfig.SPEC.save();
        onClose();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
