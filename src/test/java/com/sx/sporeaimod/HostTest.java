package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import stubhost.*;

public abstract class HostTest {
    @TempDir
    Path dir;
    StandInHost host;
    ServerLevel level;
    /**
     * Stays null unless startChat runs, which is why closeHost checks it.
     */
    protected ChatCompletionServer chat;
    /**
     * The client singleton outlives each test, so closeHost resets its screen and level.
     */
    final Minecraft mc = Minecraft.getInstance();

    @BeforeEach
    protected void bootHost() {
        host = StandInHost.boot(dir);
        level = host.overworld();
    }

    @AfterEach
    protected void closeHost() {
        // Clears client state that tests set directly, so it cannot leak into the next test.
        mc.setScreen(null);
        mc.level = null;
        if (chat != null) chat.close();
        host.close();
    }

    HiveWorldData hive() { return HiveWorldData.get(level); }

    MultiMindWorldData multi() { return MultiMindWorldData.get(level); }

    /**
     * Sets the CUSTOM provider preset, the local URL and a non-empty key, so AI requests go to
     * this test server.
     */
    protected void startChat() {
        chat = ChatCompletionServer.start();
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
        HiveConfig.API_URL.set(chat.url());
        HiveConfig.API_KEY.set("k");
    }

    /**
     * Returns the content of element 1 of the messages array in the recorded request, the entry
     * after the first.
     */
    protected String userMessage(int index) {
        return JsonParser.parseString(chat.requests().get(index)).getAsJsonObject().getAsJsonArray("messages").get(1)
                .getAsJsonObject().get("content").getAsString();
    }

    /**
     * Builds a spore entity at height 64 without adding it to the world; the cast fails for a type
     * that is not a Mob.
     */
    Mob create(String path, double x, double z) {
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", path)).create(level);
        mob.moveTo(x, 64, z, 0, 0);
        return mob;
    }

    Mob spawn(String path, double x, double z) {
        Mob mob = create(path, x, z);
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * Looks up the spore_ai advancement by id and reports whether the player has completed it.
     */
    boolean granted(ServerPlayer player, String id) {
        return player.getAdvancements().getOrStartProgress(host.server().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("spore_ai", id))).isDone();
    }

    /**
     * Asserts the button is active and visible first, so a test fails instead of pressing a button
     * the user could not press.
     */
    static void press(Button button) {
        assertTrue(button.active && button.visible);
        button.onPress();
    }
}
