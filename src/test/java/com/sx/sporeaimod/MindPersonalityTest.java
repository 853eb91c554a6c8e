/*
 * Drives the per-mind personality screen and its network payloads. Boot adds a player, then starts
 * and ticks the server, takes the first known mind id, and opens the screen on the client with the
 * server level. Tests fill fields and press buttons or send payloads directly, then compare the
 * stored personality and the screen's status text. The last test round-trips every payload codec
 * and checks the decoder's rules.
 */
package com.sx.sporeaimod;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.MindPersonalityPayloads.*;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.util.*;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.*;

class MindPersonalityTest extends HostTest {
    UUID mind;
    MindPersonalityScreen screen;

    @BeforeEach
    void boot() {
        host.addPlayer("Alex");
        host.startServer();
        host.tick();
        // next() throws if the first tick created no mind.
        mind = hive().getKnownMindIds().iterator().next();
        // The client level is set before the screen opens; closeHost resets both.
        mc.level = level;
        mc.setScreen(screen = new MindPersonalityScreen());
    }

    HiveWorldData.Personality stored() { return hive().getPersonality(mind); }

    String status() { return screen.status.getMessage().getString(); }

    @Test
    void openingShowsTheActiveMindAndDismissHidesTheImportOffer() {
        // The header is the mind name, " #", and the first 8 characters of the UUID string.
        assertEquals(hive().getMindName(mind) + " #" + mind.toString().substring(0, 8),
                screen.header.getMessage().getString());
        assertTrue(screen.importLegacy.visible);
        // Dismissing records DISMISSED and hides both legacy buttons.
        press(screen.dismissLegacy);
        assertEquals(LegacyPersonalityImportState.DISMISSED, stored().legacyState());
        assertFalse(screen.importLegacy.visible || screen.dismissLegacy.visible);
    }

    @Test
    void saveBumpsTheRevisionReachesThePromptAndRefusesStaleOrLockedEdits() throws InterruptedException {
        startChat();
        // Only the first trait is edited, so the stored profile keeps the other values, and the
        // save raises the revision to 1.
        screen.traits[0].setValue("90");
        screen.script.setValue("称呼玩家为宿主");
        press(screen.save);
        var saved = new HiveWorldData.Personality(new MindPersonalityProfile(90, 40, 30, 50, 40, 60, 70), List.of(),
                "称呼玩家为宿主", LegacyPersonalityImportState.NOT_DECIDED, 1);
        assertEquals(saved, stored());
        host.chat(level.players().get(0), "你好");
        // Ticks up to 400 times with 10 ms sleeps until the first chat request arrives, then
        // checks the new trait and script appear in it.
        for (int i = 0; i < 400 && chat.requests().isEmpty(); i++, Thread.sleep(10)) host.tick();
        assertTrue(chat.requests().get(0).contains("病娇 90/100") && chat.requests().get(0).contains("高级剧本：称呼玩家为宿主"));

        // A payload whose last argument is 0, behind the stored revision 1, is refused with the
        // changed-elsewhere status.
        PacketDistributor.sendToServer(new SetMindPersonalityPayload(mind.toString(), 1, 1, 1, 1, 1, 1, 1, 0));
        assertEquals("人格已在别处被修改，请重新打开后再保存", status());
        // Once the mind is archived a save is refused as locked, and the stored personality is
        // unchanged.
        multi().archiveMind(mind);
        press(screen.save);
        assertEquals("该心智已归档或永久死亡，人格已锁定", status());
        assertEquals(saved, stored());
    }

    @Test
    void importCopiesTheOldConfigOnceAndResetRestoresTheDefault() {
        // Import copies PERSONALITY_YANDERE (95) into the profile and marks IMPORTED; a dismiss
        // sent afterwards is refused as already handled.
        HiveConfig.PERSONALITY_YANDERE.set(95);
        press(screen.importLegacy);
        assertEquals(95, stored().profile().yandere());
        assertEquals(LegacyPersonalityImportState.IMPORTED, stored().legacyState());
        PacketDistributor.sendToServer(new DismissLegacyPersonalityPayload(mind.toString(), 1));
        assertEquals("旧版全局人格已处理过", status());

        // Reset restores the default profile and refreshes the first field to 30.
        press(screen.reset);
        assertEquals(MindPersonalityProfile.DEFAULT, stored().profile());
        assertEquals("30", screen.traits[0].getValue());
    }

    @Test
    void everyPayloadRoundTripsAndTheCodecRulesHold() throws Exception {
        String id = mind.toString();
        var traits = List.of(new MindPersonalityStyleTrait("口癖", 80));
        var sync = new SyncMindPersonalityPayload(id, "菌姬", "abcd1234", false, true, true,
                "PROTO", false, 62.5, "CLOSE", 1, 2, 3, 4, 5, 6, 7, traits, "剧本", LegacyPersonalityImportState.IMPORTED,
                false, 9);
        // Each payload is encoded into a fresh buffer and decoded; the result must equal the
        // original and the buffer must be fully consumed.
        for (Object payload : List.of(new RequestMindPersonalityPayload(id), sync, new SetMindPersonalityPayload(id, 1, 2, 3, 4, 5, 6,
                7, traits, "剧本", 3), new ResetMindPersonalityPayload(id, 4), new ImportLegacyPersonalityPayload(id, 5),
                new DismissLegacyPersonalityPayload(id, 6), new MindPersonalityResultPayload(id, false, "locked"))) {
            // STREAM_CODEC is read by reflection as a static field, with an unchecked cast so one
            // loop can handle every payload type.
            var codec = (StreamCodec<FriendlyByteBuf, Object>) payload.getClass().getField("STREAM_CODEC").get(null);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, payload);
            assertEquals(payload, codec.decode(buf));
            assertFalse(buf.isReadable());
        }

        // An id followed by eight varints of 7 does not decode and raises DecoderException.
        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        tooMany.writeUtf(id, 36);
        for (int i = 0; i < 8; i++) tooMany.writeVarInt(7);
        assertThrows(DecoderException.class, () -> SetMindPersonalityPayload.STREAM_CODEC.decode(tooMany));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SyncMindPersonalityPayload.STREAM_CODEC.encode(buf, sync);
        // ISO-8859-1 maps each byte to one char, so the text replace edits the wire bytes;
        // lowercase imported has the same length, so the length prefix stays valid, and the
        // unknown name decodes as NOT_DECIDED.
        String wire = buf.toString(ISO_8859_1).replace("IMPORTED", "imported");
        assertEquals(LegacyPersonalityImportState.NOT_DECIDED, SyncMindPersonalityPayload.STREAM_CODEC.decode(
                new FriendlyByteBuf(Unpooled.copiedBuffer(wire, ISO_8859_1))).legacyImportState());
    }
}
