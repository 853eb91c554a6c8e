/*
 * Client screen for editing one mind's personality. On first open it asks the server for the
 * nearest active mind by sending a blank id. onSync stores the returned snapshot in current and
 * fills the fields. Every button sends current's mind id and revision, so the server can refuse
 * stale edits. onResult only updates the status line; the sync the server sends after an accepted
 * change refreshes the fields.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.MindPersonalityPayloads.*;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class MindPersonalityScreen extends Screen {
    /**
     * One box per label, laid out four to a row.
     */
    final EditBox[] traits = new EditBox[MindPersonalityProfile.LABELS.length];
    EditBox script;
    StringWidget header, status;
    Button save, reset, importLegacy, dismissLegacy;
    SyncMindPersonalityPayload current;

    public MindPersonalityScreen() {
        super(Component.literal("人格剧本"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 150;
        header = addRenderableWidget(new StringWidget(x, 4, 300, 12, Component.literal("正在读取当前心智的人格…"), font));
        for (int i = 0; i < traits.length; i++) {
            Component label = Component.literal(MindPersonalityProfile.LABELS[i]);
            // i % 4 picks the column in 76-pixel steps and i / 4 picks the row in 34-pixel steps;
            // index 5 sits at column 1, row 1.
            addRenderableWidget(new StringWidget(x + i % 4 * 76, 18 + i / 4 * 34, 70, 12, label, font));
            traits[i] = addRenderableWidget(new EditBox(font, x + i % 4 * 76, 30 + i / 4 * 34, 70, 18, label));
            // Three characters allow up to 999; save rejects anything above 100.
            traits[i].setMaxLength(3);
        }
        addRenderableWidget(new StringWidget(x, 100, 300, 12, Component.literal("高级剧本"), font));
        script = addRenderableWidget(new EditBox(font, x, 112, 300, 18, Component.literal("高级剧本")));
        script.setMaxLength(512);
        save = button("保存", x, this::save);
        reset = button("恢复默认", x + 76, () -> send(ResetMindPersonalityPayload::new));
        importLegacy = button("导入旧版全局人格", x + 152, () -> send(ImportLegacyPersonalityPayload::new));
        dismissLegacy = button("不再提示", x + 228, () -> send(DismissLegacyPersonalityPayload::new));
        status = addRenderableWidget(new StringWidget(x, 176, 300, 12, Component.empty(), font));
        // current survives a re-init such as a resize, so the form is refilled from it; only a
        // screen that has never synced asks the server.
        show(current);
        if (current == null) {
            PacketDistributor.sendToServer(new RequestMindPersonalityPayload(""));
        }
    }

    private Button button(String label, int x, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(label), b -> action.run()).bounds(x, 150, 72, 20).build());
    }

    private void send(BiFunction<String, Long, CustomPacketPayload> payload) {
        // current is null until the first sync, and the buttons stay inactive until then because
        // show(null) clears active.
        PacketDistributor.sendToServer(payload.apply(current.mindUuid(), current.revision()));
    }

    static void onSync(SyncMindPersonalityPayload payload) {
        // A sync that arrives while this screen is not open is dropped.
        if (Minecraft.getInstance().screen instanceof MindPersonalityScreen screen) {
            screen.current = payload;
            screen.show(payload);
        }
    }

    static void onResult(MindPersonalityResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof MindPersonalityScreen screen) {
            screen.status.setMessage(Component.literal(switch (payload.reasonCode()) {
                case "set" -> "人格已保存";
                case "reset" -> "已恢复默认人格";
                case "import" -> "已导入旧版全局人格";
                case "dismiss" -> "已不再提示导入旧版人格";
                case "no_active_mind" -> "附近没有可编辑的心智";
                case "unknown_mind" -> "找不到这个心智";
                case "locked" -> "该心智已归档或永久死亡，人格已锁定";
                case "stale_revision" -> "人格已在别处被修改，请重新打开后再保存";
                // Any code not listed above lands here, including import_unavailable.
                default -> "旧版全局人格已处理过";
            }));
        }
    }

    private void show(SyncMindPersonalityPayload p) {
        boolean editable = p != null && p.editable();
        if (p != null) {
            header.setMessage(Component.literal(p.mindName() + " #" + p.shortId() + (editable ? "" : " · 已锁定")));
            int[] values = {p.yandere(), p.tsundere(), p.aloof(), p.gentle(), p.sharpTongue(), p.dominant(), p.fungalTone()};
            for (int i = 0; i < traits.length; i++) {
                traits[i].setValue(String.valueOf(values[i]));
            }
            script.setValue(p.advancedScript());
        }
        // With no snapshot every button is disabled and the legacy buttons are hidden.
        save.active = reset.active = importLegacy.active = dismissLegacy.active = editable;
        importLegacy.visible = dismissLegacy.visible = p != null && p.legacyImportAvailable();
    }

    private void save() {
        int[] v = new int[traits.length];
        for (int i = 0; i < v.length; i++) {
            String text = traits[i].getValue().trim();
            // Text that is not numeric maps to 101, so a single check rejects it together with
            // numbers above 100; "abc" and "250" both stop the save.
            v[i] = text.matches("\\d{1,3}") ? Integer.parseInt(text) : 101;
            if (v[i] > 100) {
                status.setMessage(Component.literal("人格数值需为 0-100 的整数"));
                return;
            }
        }
        // Style traits go back unchanged from the last snapshot, because this screen has no editor
        // for them.
        PacketDistributor.sendToServer(new SetMindPersonalityPayload(current.mindUuid(), v[0], v[1], v[2], v[3], v[4],
                v[5], v[6], current.styleTraits(), script.getValue(), current.revision()));
    }
}
