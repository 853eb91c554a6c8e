package com.sx.sporeaimod.ai;

import com.google.gson.JsonParser;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindDialogueTonePolicy;
import com.sx.sporeaimod.MindRelationContextCache;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubhost.ChatCompletionServer;
import stubhost.StandInHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class AIClientTest {
    private static final AIRequestOptions CHAT = new AIRequestOptions(AIRequestRoute.ACTION, 768, 3, 0, 0);
    private static final String HELLO = "【玩家发言】\nSteve：你好";
    @TempDir
    Path dir;
    private StandInHost host;
    private ChatCompletionServer chat;
    private final UUID mind = UUID.randomUUID();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream out = System.out, err = System.err;

    @BeforeEach
    void setUp() {
        host = StandInHost.boot(dir);
        chat = ChatCompletionServer.start();
        HiveConfig.ENABLE_AI.set(true);
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
        HiveConfig.API_URL.set(chat.url());
        HiveConfig.API_KEY.set("k");
        HiveConfig.MODEL.set("global-model");
        PrintStream capture = new PrintStream(log, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    void tearDown() {
        System.setOut(out);
        System.setErr(err);
        AIClient.restoreRoutingRegistryPolicies();
        MindRelationContextCache.clearAll();
        chat.close();
        host.close();
    }

    @Test
    void askAddsFactsCatalogAndWishRuleAndReturnsTheReply() {
        MindRelationContextCache.put(mind, "你与「灰烬」处于冲突。");
        String body = ask(mind, "【玩家发言】\nSteve：召唤 spore:sieger");
        String sent = sent(0);
        assertTrue(sent.contains("\n\n【当前多心智关系事实】\n你与「灰烬」处于冲突。") && sent.contains("【愿望约束】")
                && sent.contains("【可部署单位目录】\n- spore:sieger（攻城者）消耗 " + HiveConfig.COST_TIER_5.get()), sent);
        assertTrue(body.contains("calamity") && chat.requests().get(0).contains("\"model\":\"global-model\""), body);
        assertTrue(log().contains("[Spore AI] OpenAI兼容 用量（ACTION）：输入 "), log());

        // Named, not asked for: the stand-in still deploys it, the guard strips it.
        body = ask(mind, "【玩家发言】\nSteve：spore:sieger 真可怕");
        assertFalse(sent(1).contains("【愿望约束】") || body.contains("calamity"), body);

        HiveConfig.ENABLE_AI.set(false);
        assertEquals("", AIClient.ask(HELLO));
        assertEquals("", AIClient.rewriteVisibleSpeech(mind, "【人格设定】\n冷淡", "改写", null));
        assertEquals(2, chat.requests().size());
    }

    @Test
    void rewriteSendsPersonaBlocksWithDialogueBudgetUnsanitized() {
        String tone = MindDialogueTonePolicy.render("CLOSE", true);
        String body = AIClient.rewriteVisibleSpeech(mind, "你是蜂巢心智「苔」。\n\n【人格设定】\n病娇 80\n\n" + tone
                + "【玩家发言】\nSteve：滚开", "改写：spore:sieger 来了", CHAT);
        assertEquals("【人格设定】\n病娇 80\n\n" + tone.strip() + "\n\n改写：spore:sieger 来了", sent(0));
        assertTrue(log().contains("用量（DIALOGUE）") && chat.requests().get(0).contains("\"max_tokens\":256"), log());
        assertTrue(body.contains("calamity"), body);
    }

    @Test
    void mindPoliciesRouteOneMindUntilRestored() {
        String base = chat.url().replace("/chat/completions", "");
        AIClient.installMindProviderPolicy(id -> id.equals(mind) ? new AIProviderTarget(" doubao ", base, "k", "mind-model") : null);
        AIClient.installMindRequestProfilePolicy((id, options) -> id.equals(mind)
                ? new AIRequestOptions(options.route(), 40, 0, 0, 0) : null);
        ask(mind, HELLO);
        assertTrue(log().contains("火山方舟"), log());
        AIClient.ask(UUID.randomUUID(), HELLO, CHAT);
        AIClient.restoreRoutingRegistryPolicies();
        AIClient.ask(mind, HELLO, CHAT);
        assertTrue(chat.requests().get(0).contains("\"model\":\"mind-model\"") && chat.requests().get(0).contains("\"max_tokens\":40"));
        for (int i = 1; i < 3; i++) {
            assertTrue(chat.requests().get(i).contains("\"model\":\"global-model\"") && chat.requests().get(i).contains("\"max_tokens\":768"));
        }
    }

    @Test
    void urlHostsPickTheProviderForAutoBlankAndUnknownPresets() {
        // A blank key: the chosen provider names itself without any network.
        String[][] cases = {{"AUTO", "https://api.deepseek.com/x", "DeepSeek"}, {"", "https://open.bigmodel.cn/x", "Zhipu"},
                {"unknown", "https://ark.cn-beijing.volces.com/x", "Volcengine"}, {"AUTO", "https://example.org/x", "OpenAI-compatible"}};
        for (String[] c : cases) {
            AIClient.installMindProviderPolicy(id -> new AIProviderTarget(c[0], c[1], " ", "m"));
            ask(mind, HELLO);
            assertTrue(log().startsWith("[Spore AI] " + c[2]), log());
        }
    }

    @Test
    void eachPresetOrAliasGivesEmptyOnBlankSettingsErrorsAndDeadPorts() {
        // Ends in the chat path, so Volcengine adds none; the server sees /v1/models.
        String notChat = chat.url().replace("/chat/completions", "/models?/chat/completions");
        String[][] cases = {{"", "k", "URL 未设置"}, {chat.url(), " ", "API Key 未设置"},
                {notChat, "k", "状态码：404"}, {"http://127.0.0.1:1/v1/chat/completions", "k", "通信失败"}};
        for (String[] p : new String[][]{{"DEEPSEEK", "DeepSeek"}, {"zhipu_glm", "Zhipu"}, {"VOLCENGINE", "Volcengine"},
                {"qwen", "OpenAI-compatible"}}) {
            for (String[] c : cases) {
                AIClient.installMindProviderPolicy(id -> new AIProviderTarget(p[0], c[0], c[1], "m"));
                assertEquals("", ask(mind, HELLO));
                assertTrue(log().startsWith("[Spore AI] " + p[1]) && log().contains(c[2]) && !log().contains("completions/chat"), log());
            }
        }
        assertTrue(chat.requests().isEmpty());
    }

    private String ask(UUID id, String prompt) {
        log.reset();
        return AIClient.ask(id, prompt, CHAT);
    }

    private String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    private String sent(int index) {
        return JsonParser.parseString(chat.requests().get(index)).getAsJsonObject().getAsJsonArray("messages").get(1)
                .getAsJsonObject().get("content").getAsString();
    }
}
