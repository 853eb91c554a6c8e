package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.MindSpeechRewriteContext;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.ChatCompletionServer;
import stubhost.StandInHost;

/** The minds' voice on the stand-in server, answered by the stand-in chat server. */
class HivemindVoiceTest {
    @TempDir
    Path dir;
    StandInHost host;
    ChatCompletionServer chat;
    ServerLevel level;
    ServerPlayer steve;
    Mob proto;
    UUID mind;
    String name;

    @BeforeEach
    void boot() {
        host = StandInHost.boot(dir);
        chat = ChatCompletionServer.start();
        HiveConfig.ENABLE_AI.set(true);
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
        HiveConfig.API_URL.set(chat.url());
        HiveConfig.API_KEY.set("test-key");
        level = host.overworld();
        proto = spawn("proto", 4, 0);
        mind = MindIdentityManager.ensureMindId(proto);
        name = hive().getMindName(mind);
        steve = host.addPlayer("Steve");
        host.startServer();
    }

    @AfterEach
    void close() {
        chat.close();
        host.close();
    }

    Mob spawn(String id, double x, double z) {
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", id)).create(level);
        mob.moveTo(x, 64, z, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    HiveWorldData hive() {
        return HiveWorldData.get(level);
    }

    /** Ticks until the player got a line starting with prefix (the answers come off the server thread). */
    String awaitLine(String prefix) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            host.tick();
            for (Component line : steve.sentMessages()) {
                if (line.getString().startsWith(prefix)) {
                    return line.getString();
                }
            }
            Thread.sleep(10);
        }
        return fail("no line " + prefix + " in " + steve.sentMessages().stream().map(Component::getString).toList());
    }

    String voice() throws InterruptedException {
        return awaitLine("[" + name + " -> Steve] ");
    }

    JsonObject request(int index) {
        return JsonParser.parseString(chat.requests().get(index)).getAsJsonObject();
    }

    static String user(JsonObject request) {
        var messages = request.getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
    }

    @Test
    void chatIsAnsweredInTheMindsVoiceAndMovesAffection() throws InterruptedException {
        hive().setAffection(mind, steve.getUUID(), 60);
        host.chat(steve, "今天的菌毯很漂亮");
        String speech = voice().substring(("[" + name + " -> Steve] ").length());

        String prompt = user(request(0));
        assertTrue(prompt.contains(name) && prompt.contains("【人格设定】") && prompt.contains("当前好感阶段：CLOSE")
                && prompt.contains("【Proto 形态真实性】") && prompt.contains("Steve：今天的菌毯很漂亮"), prompt);
        assertEquals(768, request(0).get("max_tokens").getAsInt());
        // The stand-in's affection_delta is computed from the line it quotes.
        double delta = Math.floorMod(speech.hashCode(), 11) - 5;
        assertEquals(60 + delta, HivemindAIController.getAffection(steve, mind));

        HiveConfig.ENABLE_AI.set(false);
        host.tick(60);
        host.chat(steve, "还在吗");
        host.tick(20);
        assertEquals(1, chat.requests().size());
    }

    @Test
    void relationChangeIsAnsweredOnTheDialogueRoute() throws InterruptedException {
        UUID other = MindIdentityManager.ensureMindId(spawn("proto", 300, 0));
        hive().setAffection(mind, steve.getUUID(), 10);
        MultiMindWorldData multi = MultiMindWorldData.get(level);
        for (int i = 0; i < 2; i++) {
            multi.applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.CORE_DESTROYED, other, mind, null,
                    level.getGameTime()), MindConflictTuning.fromConfig());
        }
        voice();
        JsonObject request = request(0);
        assertEquals(384, request.get("max_tokens").getAsInt());
        assertTrue(user(request).contains("【重要关系事实】") && user(request).contains(hive().getMindName(other)), user(request));
    }

    @Test
    void askedCalamityIsDeployedWhenPaidForElseAGreyFailure() throws InterruptedException {
        host.chat(steve, "召唤 spore:sieger 来保护我");
        awaitLine("§8[系统] 养分严重不足");
        assertTrue(siegers().isEmpty());

        hive().setMindInfectionPoints(steve.getUUID(), 100_000);
        host.tick(60);
        host.chat(steve, "召唤 spore:sieger 来保护我");
        for (int i = 0; i < 400 && siegers().isEmpty(); i++) {
            host.tick();
            Thread.sleep(10);
        }
        assertEquals(1, siegers().size());
        assertTrue(siegers().get(0).getTags().contains("spore_helper"));
        assertTrue(hive().getMindInfectionPoints(steve.getUUID()) < 100_000);
    }

    List<Entity> siegers() {
        List<Entity> found = new java.util.ArrayList<>();
        level.getAllEntities().forEach(e -> {
            if ("spore:sieger".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())))) found.add(e);
        });
        return found;
    }

    @Test
    void answersInFlightAreDroppedWhenTheCoreIsDestroyed() throws InterruptedException {
        host.chat(steve, "你在想什么");
        HivemindAIController.enqueueMindRelationEvent(steve, mind, "【重要关系事实】你与另一个心智开战了。");
        proto.die(level.damageSources().generic());
        for (int i = 0; i < 400 && chat.requests().size() < 2; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        host.tick(20);
        assertEquals(2, chat.requests().size());
        assertTrue(steve.sentMessages().stream().noneMatch(c -> c.getString().startsWith("[" + name + " -> ")));
    }

    @Test
    void promptToneFollowsStageAndFormAndItsPersonaSurvivesRewrites() throws InterruptedException {
        assertEquals(List.of("STRANGER", "FAMILIAR", "CLOSE", "DEVOTED"), List.of(HivemindAIController.affectionStage(24.9),
                HivemindAIController.affectionStage(25), HivemindAIController.affectionStage(74.9),
                HivemindAIController.affectionStage(75)));
        hive().setMetaState(mind, 1);
        hive().setAffection(mind, steve.getUUID(), 80);
        host.chat(steve, "抱抱我");
        voice();
        String prompt = user(request(0));
        assertTrue(prompt.contains("当前好感阶段：DEVOTED") && prompt.contains("【心智娘形态真实性】")
                && !prompt.contains("【Proto 形态真实性】"), prompt);
        String persona = MindSpeechRewriteContext.extract(prompt);
        assertTrue(persona.startsWith("【人格设定】") && persona.contains("【心智娘形态真实性】"), persona);
        assertFalse(persona.contains("抱抱我"), persona);
    }
}
