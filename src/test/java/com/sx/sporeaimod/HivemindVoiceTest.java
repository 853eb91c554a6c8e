/*
 * Tests the AI chat path end to end against a local chat-completion server. Each test boots with
 * the chat server running and a proto mob whose mind name prefixes every reply Steve receives, and
 * only then adds the player and starts the server. Player chat is then sent, and the host is
 * ticked until a line with the expected prefix reaches Steve's chat or action bar. The tests check
 * affection changes, the prompt text chosen by stage and form, calamity summons paid from
 * infection points, how relation events are dispatched, and how replies are parsed.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.HivemindAIController.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.ai.MindSpeechRewriteContext;
import java.util.*;
import java.util.stream.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.*;
import org.junit.jupiter.api.*;

class HivemindVoiceTest extends HostTest {
    ServerPlayer steve;
    Mob proto;
    UUID mind;
    /**
     * Prefix that each line the mind sends to Steve starts with, built from the mind's stored
     * name; tests match replies by it.
     */
    String voice;

    @BeforeEach
    void boot() {
        // The chat server is started, and the config pointed at it, before the mind is spawned and
        // the server starts.
        startChat();
        proto = spawn("proto", 4, 0);
        mind = MindIdentityManager.ensureMindId(proto);
        voice = "[" + hive().getMindName(mind) + " -> Steve] ";
        steve = host.addPlayer("Steve");
        host.startServer();
    }

    /**
     * Ticks the host up to 6000 times, sleeping 5 ms after each tick, and stops as soon as any
     * sent or action-bar message starts with the prefix; it fails with the prefix as the message
     * if none arrives.
     */
    List<String> await(String prefix) throws InterruptedException {
        List<String> lines = List.of();
        // The sleep sits in the update clause, so the reply has time to arrive between ticks and
        // the loop still ends at the first match.
        for (int i = 0; i < 6000 && lines.isEmpty(); i++, Thread.sleep(5)) {
            host.tick();
            lines = Stream.concat(steve.sentMessages().stream(), steve.actionBarMessages().stream())
                    .map(Component::getString).filter(l -> l.startsWith(prefix)).toList();
        }
        assertFalse(lines.isEmpty(), prefix);
        return lines;
    }

    @Test
    void chatIsAnsweredInTheMindsVoiceByStageAndForm() throws InterruptedException {
        // An affection of 60 is expected to put the prompt in the CLOSE stage; the reply then
        // moves it to 64.
        hive().setAffection(mind, steve.getUUID(), 60);
        host.chat(steve, "今天的菌毯很漂亮");
        await(voice + "Steve：今天的菌毯很漂亮");
        assertEquals(64, getAffection(steve, mind));
        // Reads the user message of the first request to check the mind name, stage, Proto form
        // block, and the player line followed by the unit catalogue.
        String prompt = userMessage(0);
        assertTrue(prompt.contains(hive().getMindName(mind)) && prompt.contains("当前好感阶段：CLOSE")
                && prompt.contains("【Proto 形态真实性】") && prompt.contains("【玩家发言】\nSteve：今天的菌毯很漂亮\n\n【可部署单位目录】\n- spore:"), prompt);

        // Meta state 1 with affection 80 must give a DEVOTED persona that uses the other form
        // block in place of the Proto one, and the extracted persona must not contain the player's
        // words.
        hive().setMetaState(mind, 1);
        hive().setAffection(mind, steve.getUUID(), 80);
        host.chat(steve, "抱抱我");
        await(voice + "Steve：抱抱我");
        String persona = MindSpeechRewriteContext.extract(userMessage(1));
        assertTrue(persona.startsWith("【人格设定】") && persona.contains("当前好感阶段：DEVOTED")
                && persona.contains("【心智娘形态真实性】") && !persona.contains("【Proto 形态真实性】") && !persona.contains("抱抱我"), persona);

        // With AI disabled the third chat sends nothing, so the server still holds exactly two
        // requests.
        HiveConfig.ENABLE_AI.set(false);
        host.chat(steve, "还在吗");
        assertEquals(2, chat.requests().size());
    }

    @Test
    void askedCalamityIsDeployedWhenPaidForElseAGreyFailure() throws InterruptedException {
        // Three failures come first, each as a grey (§8) system line: too few points for the
        // sieger, an unknown id, and a kraken with no deep water nearby.
        host.chat(steve, "召唤 spore:sieger 来保护我");
        await("§8[系统] 养分严重不足");
        host.chat(steve, "召唤 spore:nothing");
        await("§8[系统] 心智试图召唤未知的灾厄生物（spore:nothing）");
        host.chat(steve, "召唤 spore:kraken");
        await("§8[系统] 克拉肯 只能在附近足够深的水域中召唤");

        // Once Steve holds 100000 points the same sieger request completes, a spore_helper-tagged
        // entity exists and points have been spent.
        hive().setMindInfectionPoints(steve.getUUID(), 100_000);
        host.chat(steve, "召唤 spore:sieger 来保护我");
        await("§8[系统] 灾厄召唤完成：攻城者");
        assertTrue(StreamSupport.stream(level.getAllEntities().spliterator(), false).anyMatch(e -> e.getTags().contains("spore_helper")) && hive().getMindInfectionPoints(steve.getUUID()) < 100_000);
    }

    @Test
    void conversionsJoinTheKillersMindAndAPlayersEarnedPointsPayACalamity() throws InterruptedException {
        // A unit deployed by the mind passes its mind to the villager it converts, and the mind is
        // credited COST_TIER_1 points for it.
        Mob unit = spawn("brute", 6, 0);
        MindAffiliationManager.markDeployed(unit, mind);
        Entity converted = MindLineageManager.inheritInfected(unit, create("inf_villager", 7, 0));
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(converted));
        assertEquals(HiveConfig.COST_TIER_1.get(), hive().getMindInfectionPoints(mind));

        // With the tier-1 cost raised to 2000, the player's own conversion funds the sieger
        // summon, which then leaves Steve below 2000.
        HiveConfig.COST_TIER_1.set(2000);
        MindLineageManager.inheritInfected(steve, create("inf_human", 8, 0));
        host.chat(steve, "召唤 spore:sieger 来保护我");
        await("§8[系统] 灾厄召唤完成：攻城者");
        assertTrue(hive().getMindInfectionPoints(steve.getUUID()) < 2000);
    }

    @Test
    void relationEventsAreAnsweredOnTheDialogueRouteAndDroppedWhenTheCoreIsDestroyed() throws InterruptedException {
        // Three requests are sent for the chat and the two events, but after the proto dies the
        // only line reaching Steve in the mind's voice is the core-destroyed fact; the third
        // request asks for max_tokens 384.
        host.chat(steve, "你在想什么");
        enqueueMindRelationEvent(steve, mind, "【重要关系事实】你与另一个心智开战了。");
        proto.die(level.damageSources().generic());
        enqueueMindRelationEvent(steve, mind, "【重要关系事实】核心已毁。");
        assertEquals(List.of(voice + "【重要关系事实】核心已毁。"), await(voice));
        assertEquals(3, chat.requests().size());
        assertTrue(chat.requests().get(2).contains("\"max_tokens\":384"));
    }

    @Test
    void aNullReplyFieldIsAnAbsentOne() {
        // Null affection_delta and calamity must parse like absent fields, giving 0.0 and an empty
        // string.
        assertEquals(new Reply("嗯", 0.0D, ""), Reply.parse("{\"choices\":[{\"message\":{\"content\":"
                + "\"{\\\"speech\\\":\\\"嗯\\\",\\\"affection_delta\\\":null,\\\"calamity\\\":null}\"}}]}"));
    }
}
