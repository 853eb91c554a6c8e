package com.sx.sporeaimod;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.MindPersonalityPayloads.*;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.ChatCompletionServer;
import stubhost.StandInHost;

class MindPersonalityTest {
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    UUID mind;
    MindPersonalityScreen screen;
    final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    void boot() {
        host = StandInHost.boot(dir);
        level = host.overworld();
        host.addPlayer("Alex");
        host.startServer();
        host.tick();
        mind = HiveWorldData.get(level).getKnownMindIds().iterator().next();
        mc.level = level;
        mc.setScreen(screen = new MindPersonalityScreen());
    }

    @AfterEach
    void close() {
        mc.setScreen(null);
        mc.level = null;
        host.close();
    }

    HiveWorldData.Personality stored() {
        return HiveWorldData.get(level).getPersonality(mind);
    }

    String status() {
        return screen.status.getMessage().getString();
    }

    static void press(Button button) {
        assertTrue(button.active && button.visible);
        button.onPress();
    }

    @Test
    void openingShowsTheActiveMindAndDismissHidesTheImportOffer() {
        assertEquals(HiveWorldData.get(level).getMindName(mind) + " #" + mind.toString().substring(0, 8),
                screen.header.getMessage().getString());
        assertEquals("30", screen.traits[0].getValue());
        assertTrue(screen.importLegacy.visible && screen.save.active);
        PacketDistributor.sendToServer(new RequestMindPersonalityPayload(UUID.randomUUID().toString()));
        assertEquals("找不到这个心智", status());

        press(screen.dismissLegacy);
        assertEquals(LegacyPersonalityImportState.DISMISSED, stored().legacyState());
        assertFalse(screen.importLegacy.visible || screen.dismissLegacy.visible);
    }

    @Test
    void saveBumpsTheRevisionAndRefusesStaleOrLockedEdits() {
        screen.traits[0].setValue("90");
        screen.script.setValue("称呼玩家为宿主");
        press(screen.save);
        var saved = new HiveWorldData.Personality(new MindPersonalityProfile(90, 40, 30, 50, 40, 60, 70), List.of(),
                "称呼玩家为宿主", LegacyPersonalityImportState.NOT_DECIDED, 1);
        host.saveAndReload();
        assertEquals(saved, stored());

        PacketDistributor.sendToServer(new SetMindPersonalityPayload(mind.toString(), 1, 1, 1, 1, 1, 1, 1, 0));
        assertEquals("人格已在别处被修改，请重新打开后再保存", status());
        MultiMindWorldData.get(level).archiveMind(mind);
        press(screen.save);
        assertEquals("该心智已归档或永久死亡，人格已锁定", status());
        assertEquals(saved, stored());
    }

    @Test
    void importCopiesTheOldConfigOnceAndResetRestoresTheDefault() {
        HiveConfig.PERSONALITY_YANDERE.set(95);
        press(screen.importLegacy);
        assertEquals(95, stored().profile().yandere());
        assertEquals(LegacyPersonalityImportState.IMPORTED, stored().legacyState());
        PacketDistributor.sendToServer(new DismissLegacyPersonalityPayload(mind.toString(), 1));
        assertEquals("旧版全局人格已处理过", status());

        press(screen.reset);
        assertEquals(MindPersonalityProfile.DEFAULT, stored().profile());
        assertEquals("30", screen.traits[0].getValue());
    }

    @Test
    void theSavedPersonalityIsWhatTheMindsPromptCarries() throws InterruptedException {
        try (ChatCompletionServer chat = ChatCompletionServer.start()) {
            HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
            HiveConfig.API_URL.set(chat.url());
            HiveConfig.API_KEY.set("test-key");
            screen.traits[1].setValue("77");
            screen.script.setValue("称呼玩家为宿主");
            press(screen.save);
            host.chat(level.players().get(0), "你好");
            for (int i = 0; i < 400 && chat.requests().isEmpty(); i++) {
                host.tick();
                Thread.sleep(10);
            }
            String body = chat.requests().get(0);
            assertTrue(body.contains("傲娇 77/100") && body.contains("高级剧本：称呼玩家为宿主"), body);
        }
    }

    static <T> void assertRoundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        assertFalse(buf.isReadable());
    }

    @Test
    void everyPayloadRoundTripsAndTheCodecRulesHold() {
        String id = mind.toString();
        List<MindPersonalityStyleTrait> traits = List.of(new MindPersonalityStyleTrait("口癖", 80));
        SyncMindPersonalityPayload sync = new SyncMindPersonalityPayload(id, "菌姬", "abcd1234", false, true, true,
                "PROTO", false, 62.5, "CLOSE", 1, 2, 3, 4, 5, 6, 7, traits, "剧本", LegacyPersonalityImportState.IMPORTED,
                false, 9);
        assertRoundTrip(RequestMindPersonalityPayload.STREAM_CODEC, new RequestMindPersonalityPayload(id));
        assertRoundTrip(SyncMindPersonalityPayload.STREAM_CODEC, sync);
        assertRoundTrip(SetMindPersonalityPayload.STREAM_CODEC,
                new SetMindPersonalityPayload(id, 1, 2, 3, 4, 5, 6, 7, traits, "剧本", 3));
        assertRoundTrip(ResetMindPersonalityPayload.STREAM_CODEC, new ResetMindPersonalityPayload(id, 4));
        assertRoundTrip(ImportLegacyPersonalityPayload.STREAM_CODEC, new ImportLegacyPersonalityPayload(id, 5));
        assertRoundTrip(DismissLegacyPersonalityPayload.STREAM_CODEC, new DismissLegacyPersonalityPayload(id, 6));
        assertRoundTrip(MindPersonalityResultPayload.STREAM_CODEC, new MindPersonalityResultPayload(id, false, "locked"));

        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        tooMany.writeUtf(id, 36);
        for (int i = 0; i < 8; i++) tooMany.writeVarInt(7); // 7 traits, then 7 > 6 style traits
        assertThrows(DecoderException.class, () -> SetMindPersonalityPayload.STREAM_CODEC.decode(tooMany));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SyncMindPersonalityPayload.STREAM_CODEC.encode(buf, sync);
        String wire = buf.toString(ISO_8859_1).replace("IMPORTED", "imported");
        assertEquals(LegacyPersonalityImportState.NOT_DECIDED, SyncMindPersonalityPayload.STREAM_CODEC.decode(
                new FriendlyByteBuf(Unpooled.copiedBuffer(wire, ISO_8859_1))).legacyImportState());
    }
}
