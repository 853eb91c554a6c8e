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

    /** Ticks (bounded) until the player got count lines starting with prefix; answers come off the server thread. */
    List<String> awaitLines(String prefix, int count) throws InterruptedException {
        List<String> lines = List.of();
        for (long end = System.nanoTime() + 30_000_000_000L; lines.size() < count && System.nanoTime() < end; ) {
            host.tick();
            Thread.sleep(5);
            lines = steve.sentMessages().stream().map(Component::getString).filter(l -> l.startsWith(prefix)).toList();
        }
        assertTrue(lines.size() >= count, "no " + prefix + " in " + steve.sentMessages());
        return lines;
    }

    List<String> voices(int count) throws InterruptedException {
        return awaitLines("[" + name + " -> Steve] ", count);
    }

    JsonObject request(int index) {
        return JsonParser.parseString(chat.requests().get(index)).getAsJsonObject();
    }

    static String user(JsonObject request) {
        var messages = request.getAsJsonArray("messages");
        return messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
    }

    @Test
    void chatIsAnsweredInTheMindsVoiceByStageAndForm() throws InterruptedException {
        hive().setAffection(mind, steve.getUUID(), 60);
        host.chat(steve, "今天的菌毯很漂亮");
        // The stand-in quotes the player's line and derives affection_delta (+4 here) from it.
        assertEquals("[" + name + " -> Steve] Steve：今天的菌毯很漂亮", voices(1).get(0));
        assertEquals(64, HivemindAIController.getAffection(steve, mind));
        String prompt = user(request(0));
        assertTrue(prompt.contains(name) && prompt.contains("【人格设定】") && prompt.contains("当前好感阶段：CLOSE")
                && prompt.contains("【Proto 形态真实性】") && prompt.endsWith("【玩家发言】\nSteve：今天的菌毯很漂亮"), prompt);
        assertEquals(768, request(0).get("max_tokens").getAsInt());

        hive().setMetaState(mind, 1);
        hive().setAffection(mind, steve.getUUID(), 80);
        host.chat(steve, "抱抱我");
        voices(2);
        prompt = user(request(1));
        assertTrue(prompt.contains("当前好感阶段：DEVOTED") && prompt.contains("【心智娘形态真实性】")
                && !prompt.contains("【Proto 形态真实性】"), prompt);
        String persona = MindSpeechRewriteContext.extract(prompt);
        assertTrue(persona.startsWith("【人格设定】") && persona.contains("【心智娘形态真实性】"), persona);
        assertFalse(persona.contains("抱抱我"), persona);
        assertEquals(List.of("STRANGER", "FAMILIAR", "CLOSE", "DEVOTED"), List.of(HivemindAIController.affectionStage(24.9),
                HivemindAIController.affectionStage(25), HivemindAIController.affectionStage(50),
                HivemindAIController.affectionStage(75)));

        HiveConfig.ENABLE_AI.set(false);
        host.chat(steve, "还在吗");
        assertEquals(2, chat.requests().size());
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
        voices(1);
        JsonObject request = request(0);
        assertEquals(384, request.get("max_tokens").getAsInt());
        assertTrue(user(request).contains("【重要关系事实】") && user(request).contains(hive().getMindName(other)), user(request));
    }

    @Test
    void askedCalamityIsDeployedWhenPaidForElseAGreyFailure() throws InterruptedException {
        host.chat(steve, "召唤 spore:sieger 来保护我");
        awaitLines("§8[系统] 养分严重不足", 1);
        assertTrue(siegers().isEmpty());
        host.chat(steve, "召唤 spore:nothing");
        awaitLines("§8[系统] 心智试图召唤未知的灾厄生物（spore:nothing）", 1);
        host.chat(steve, "召唤 spore:kraken");
        awaitLines("§8[系统] 克拉肯 只能在附近足够深的水域中召唤", 1);

        hive().setMindInfectionPoints(steve.getUUID(), 100_000);
        host.chat(steve, "召唤 spore:sieger 来保护我");
        for (long end = System.nanoTime() + 30_000_000_000L; siegers().isEmpty() && System.nanoTime() < end; ) {
            host.tick();
            Thread.sleep(5);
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
        // Asked after the death on the same single voice thread, so its answer lands after the two older ones.
        HivemindAIController.enqueueMindRelationEvent(steve, mind, "【重要关系事实】核心已毁。");
        assertEquals(List.of("[" + name + " -> Steve] 【重要关系事实】核心已毁。"), voices(1));
        assertEquals(3, chat.requests().size());
    }
}
