/*
 * Replaces parts of the NeoForge mod config screen with buttons and hides one entry.
 * `createSection` is called for each config section: three keys get an `Element` holding a button
 * that opens another screen, and every other key falls through to the default nested-section
 * element. `createEnumValue` returns null for one key and builds the default enum widget for all
 * others. The parent passed to the opened screens is this section screen, so backing out of them
 * lands here.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Replaces some config sections with buttons that open dedicated screens, and hides the provider preset enum. */
public final class AIConfigurationSectionScreen extends ConfigurationScreen.ConfigurationSectionScreen {
    public AIConfigurationSectionScreen(Screen parent, ModConfig.Type type,
                                        ModConfig modConfig, Component title) {
        super(parent, type, modConfig, title);
    }

    @Override
    protected Element createSection(String key, UnmodifiableConfig subconfig,
                                    UnmodifiableConfig subsection) {
        // Label text and `active` are computed once, when the element is built; the click handler
        // checks the level again, so nothing opens if no world is loaded when the button is
        // pressed.
        if ("Personality".equals(key)) {
            boolean ingame = Minecraft.getInstance().level != null;
            Button edit = Button.builder(Component.literal(ingame
                    ? "打开 Mind Monitor → 人格剧本" : "已迁移至 Mind Monitor → 人格剧本"), b -> {
                if (Minecraft.getInstance().level != null) {
                    Minecraft.getInstance().setScreen(new MindPersonalityScreen());
                }
            }).tooltip(Tooltip.create(Component.literal("已迁移至 Mind Monitor → 人格剧本")))
                    .width(150).build();
            edit.active = ingame;
            return new Element(Component.literal("旧版全局人格"),
                    Component.literal("已迁移至 Mind Monitor → 人格剧本"), edit, false);
        }
        // An empty DeepSeek section is not intercepted and falls through to the default section
        // element below; otherwise the button opens `AIConfigScreen` with this screen as its
        // parent.
        if ("DeepSeek".equals(key) && !subconfig.isEmpty()) {
            return new Element(
                    Component.translatable("spore_ai.configuration.DeepSeek"),
                    getTooltipComponent(key, null),
                    Button.builder(
                            Component.translatable(
                                    "spore_ai.configuration.DeepSeek.button"),
                            b -> Minecraft.getInstance().setScreen(
                                    new AIConfigScreen(this)))
                    .tooltip(Tooltip.create(getTooltipComponent(key, null)))
                    .width(150).build(),
                    false);
        }
        // The config context and both config views are handed to `UnitEconomyConfigScreen`, so it
        // edits the same section values this screen would have shown.
        if ("Economy_Costs".equals(key) && !subconfig.isEmpty()) {
            return new Element(
                    Component.translatable("spore_ai.configuration.Economy_Costs"),
                    getTooltipComponent(key, null),
                    Button.builder(
                            Component.translatable(
                                    "spore_ai.configuration.Economy_Costs.button"),
                            b -> Minecraft.getInstance().setScreen(
                                    new UnitEconomyConfigScreen(
                                            this, context, subconfig, subsection)))
                    .tooltip(Tooltip.create(getTooltipComponent(key, null)))
                    .width(150).build(),
                    false);
        }
        return super.createSection(key, subconfig, subsection);
    }

    @Override
    protected <T extends Enum<T>> Element createEnumValue(String key,
            ModConfigSpec.ValueSpec valueSpec,
            Supplier<T> getter, Consumer<T> setter) {
        // For this key no element is built at all (null is returned); every other enum key gets
        // the default widget.
        if ("aiProviderPreset".equals(key)) return null;
        return super.createEnumValue(key, valueSpec, getter, setter);
    }
}
