/*
 * Shows a custom client screen for a section of integer config values, with one label and text box
 * per entry. Save checks every box against its spec before writing anything, then stores all
 * values, saves the mod config and returns to the parent. Cancel returns without writing.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class UnitEconomyConfigScreen extends Screen {
    private final Screen parent;
    private final ConfigurationScreen.ConfigurationSectionScreen.Context context;
    private final UnmodifiableConfig subconfig;
    private final UnmodifiableConfig subsection;
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private StringWidget status;

    public UnitEconomyConfigScreen(Screen parent, ConfigurationScreen.ConfigurationSectionScreen.Context context,
            UnmodifiableConfig subconfig, UnmodifiableConfig subsection) {
        super(Component.translatable("spore_ai.configuration.Economy_Costs"));
        this.parent = parent;
        this.context = context;
        this.subconfig = subconfig;
        this.subsection = subsection;
    }

    @Override
    protected void init() {
        // The column is 300 pixels wide and centred; y is raised before each row, so the first row
        // sits at 44 and each later row 24 below it.
        int x = width / 2 - 150;
        int y = 20;
        for (UnmodifiableConfig.Entry entry : subsection.entrySet()) {
            Component label = Component.translatable("spore_ai.configuration." + entry.getKey());
            addRenderableWidget(new StringWidget(x, y += 24, 190, 20, label, font));
            EditBox box = addRenderableWidget(new EditBox(font, x + 200, y, 100, 20, label));
            // Each entry in the section is read as an IntValue.
            box.setValue(String.valueOf(entry.<ModConfigSpec.IntValue>getValue().get()));
            boxes.put(entry.getKey(), box);
        }
        status = addRenderableWidget(new StringWidget(x, y + 26, 300, 12, Component.empty(), font));
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.configuration.save"), b -> save())
                .bounds(x, y + 42, 146, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("spore_ai.configuration.cancel"), b -> onClose())
                .bounds(x + 154, y + 42, 146, 20).build());
    }

    private void save() {
        for (Map.Entry<String, EditBox> box : boxes.entrySet()) {
            String text = box.getValue().getValue().trim();
            ModConfigSpec.ValueSpec spec = subconfig.get(List.of(box.getKey()));
            // Only an optional minus sign and 1 to 9 digits are parsed, so the number always fits
            // in an int; any other text, such as a 10-digit number, is tested as null.
            if (!spec.test(text.matches("-?\\d{1,9}") ? Integer.valueOf(text) : null)) {
                // §c shows the message in red; it says the value is outside the allowed range and
                // that nothing was saved.
                status.setMessage(Component.literal("§c「" + text + "」不在允许范围内，本次改动未保存。"));
                return;
            }
        }
        // Values are written only after every box has passed, so a single bad box leaves all of
        // them unchanged.
        boxes.forEach((key, box) -> subsection.<ModConfigSpec.IntValue>get(List.of(key))
                .set(Integer.valueOf(box.getValue().trim())));
        // set changes values in memory only; this call writes them to the config file.
        context.modSpec().save();
        onClose();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
