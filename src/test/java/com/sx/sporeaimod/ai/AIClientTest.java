package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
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
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class AIClientTest {
    private static final AIRequestOptions CHAT = new AIRequestOptions(AIRequestRoute.ACTION, 768, 3, 0, 0);
    @TempDir
    Path dir;
    private StandInHost host;
    private ChatCompletionServer chat;
    private final UUID mind = UUID.randomUUID();
    private String log = "";

    @BeforeEach
    void setUp() {
        host = StandInHost.boot(dir);
        chat = ChatCompletionServer.start();
        HiveConfig.ENABLE_AI.set(true);
        HiveConfig.AI_PROVIDER_PRESET.set(HiveConfig.AIProviderPreset.CUSTOM);
        HiveConfig.API_URL.set(chat.url());
        HiveConfig.API_KEY.set("test-key");
        HiveConfig.MODEL.set("global-model");
    }

    @AfterEach
    void tearDown() {
        AIClient.restoreRoutingRegistryPolicies();
        MindRelationContextCache.clearAll();
        chat.close();
        host.close();
    }

    @Test
    void askAddsFactsCatalogAndWishRuleAndReturnsTheReply() {
        MindRelationContextCache.put(mind, "你与「灰烬」处于冲突。");
        String body = captured(() -> AIClient.ask(mind, "你是蜂巢心智「苔」。\n\n【玩家发言】\nSteve：召唤 spore:sieger", CHAT));
        String sent = userContent(0);
        assertTrue(sent.contains("\n\n【当前多心智关系事实】\n你与「灰烬」处于冲突。"), sent);
        assertTrue(sent.contains("【可部署单位目录】\n- spore:sieger（攻城者）消耗 " + HiveConfig.COST_TIER_5.get()), sent);
        assertTrue(sent.contains("【愿望约束】"), sent);
        assertEquals("spore:sieger", reply(body).get("calamity").getAsString());
        assertEquals("global-model", request(0).get("model").getAsString());
        assertTrue(log.contains("[Spore AI] OpenAI兼容 用量（ACTION）：输入 "), log);

        // Only named, not asked: the stand-in still deploys it, the guard strips it.
        body = AIClient.ask(mind, "【玩家发言】\nSteve：spore:sieger 真可怕", CHAT);
        assertFalse(userContent(1).contains("【愿望约束】"));
        assertFalse(reply(body).has("calamity"), body);
        assertTrue(reply(body).has("speech"));
    }

    @Test
    void disabledAiSendsNothing() {
        HiveConfig.ENABLE_AI.set(false);
        assertEquals("", AIClient.ask("【玩家发言】\nSteve：你好"));
        assertEquals("", AIClient.rewriteVisibleSpeech(mind, "【人格设定】\n冷淡", "改写", null));
        assertTrue(chat.requests().isEmpty());
    }

    @Test
    void rewriteSendsPersonaBlocksWithDialogueBudgetUnsanitized() {
        String original = "你是蜂巢心智「苔」。\n\n" + MindSpeechRewriteContext.PERSONALITY_HEADING + "\n病娇 80\n\n"
                + MindDialogueTonePolicy.render("CLOSE", true) + "【玩家发言】\nSteve：滚开";
        String body = captured(() -> AIClient.rewriteVisibleSpeech(mind, original, "把这句改得更像你：spore:sieger 来了", CHAT));
        JsonObject request = request(0);
        assertTrue(log.contains("用量（DIALOGUE）"), log);
        String sent = userContent(0);
        assertEquals(256, request.get("max_tokens").getAsInt());
        assertTrue(sent.startsWith(MindSpeechRewriteContext.PERSONALITY_HEADING + "\n病娇 80"), sent);
        assertTrue(sent.contains("【关系阶段优先规则】\n当前好感阶段：CLOSE") && sent.contains("【心智娘形态真实性】"), sent);
        assertFalse(sent.contains("【玩家发言】") || sent.contains("蜂巢心智「苔」"), sent);
        assertTrue(sent.endsWith("\n\n把这句改得更像你：spore:sieger 来了"), sent);
        assertEquals("spore:sieger", reply(body).get("calamity").getAsString());
    }

    @Test
    void mindPoliciesRouteOneMindUntilRestored() {
        try (ChatCompletionServer other = ChatCompletionServer.start()) {
            String base = other.url().replace("/chat/completions", "");
            AIClient.installMindProviderPolicy(id -> id.equals(mind) ? new AIProviderTarget(" doubao ", base, "mind-key", "mind-model") : null);
            AIClient.installMindRequestProfilePolicy((id, options) -> id.equals(mind)
                    ? new AIRequestOptions(options.route(), 40, 0, 0, 0) : null);
            captured(() -> AIClient.ask(mind, "【玩家发言】\nSteve：你好", CHAT));
            AIClient.ask(UUID.randomUUID(), "【玩家发言】\nSteve：你好", CHAT);
            JsonObject routed = JsonParser.parseString(other.requests().get(0)).getAsJsonObject();
            assertEquals("mind-model", routed.get("model").getAsString());
            assertEquals(40, routed.get("max_tokens").getAsInt());
            assertTrue(log.contains("火山方舟"), log);
            assertEquals(1, chat.requests().size());
            assertEquals(768, request(0).get("max_tokens").getAsInt());

            AIClient.restoreRoutingRegistryPolicies();
            AIClient.ask(mind, "【玩家发言】\nSteve：你好", CHAT);
            assertEquals(1, other.requests().size());
            assertEquals(2, chat.requests().size());
        }
    }

    @Test
    void presetAliasesAndHostsPickTheProvider() {
        String[][] cases = {
                {"zhipu", chat.url(), "智谱GLM"}, {"ZHIPU_GLM", chat.url(), "智谱GLM"},
                {"Volcengine_Doubao", chat.url().replace("/chat/completions", "/"), "火山方舟"},
                {"deepseek", chat.url(), "DeepSeek 用量"}, {"qwen", chat.url(), "OpenAI兼容"},
                // Real hosts get a blank key, so the chosen provider names itself without any network.
                {"AUTO", "https://api.deepseek.com/chat/completions", "DeepSeek API Key 未设置"},
                {"", "https://open.bigmodel.cn/api/paas/v4/chat/completions", "Zhipu API Key 未设置"},
                {"unknown", "https://ark.cn-beijing.volces.com/api/v3", "Volcengine Ark API Key 未设置"},
                {"AUTO", chat.url(), "OpenAI兼容"}};
        for (String[] c : cases) {
            AIClient.installMindProviderPolicy(id -> new AIProviderTarget(c[0], c[1], c[1].startsWith("https") ? " " : "k", "m"));
            captured(() -> AIClient.ask(mind, "【玩家发言】\nSteve：你好", CHAT));
            assertTrue(log.contains(c[2]), c[0] + " " + c[1] + ": " + log);
        }
        assertTrue(request(0).has("thinking"));
        assertTrue(chat.requests().get(2).contains("【角色扮演】"));
    }

    @Test
    void eachProviderGivesEmptyOnBlankSettingsErrorsAndDeadPorts() throws Exception {
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Ends in the chat path, so Volcengine adds none (it logs the URL); the server sees /v1/models.
        String notChat = chat.url().replace("/chat/completions", "/models?/chat/completions");
        for (String preset : List.of("DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI")) {
            String[][] cases = {{"", "k", "URL 未设置"}, {chat.url(), " ", "API Key 未设置"},
                    {notChat, "k", "状态码：404"}, {"http://127.0.0.1:" + deadPort + "/v1/chat/completions", "k", "通信失败"}};
            for (String[] c : cases) {
                AIClient.installMindProviderPolicy(id -> new AIProviderTarget(preset, c[0], c[1], "m"));
                assertEquals("", captured(() -> AIClient.ask(mind, "【玩家发言】\nSteve：你好", CHAT)), preset + " " + c[2]);
                assertTrue(log.contains("[Spore AI] ") && log.contains(c[2]) && !log.contains("completions/chat"), preset + ": " + log);
            }
        }
        assertTrue(chat.requests().isEmpty());
    }

    private String captured(Supplier<String> call) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            return call.get();
        } finally {
            System.setOut(out);
            System.setErr(err);
            log = bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private JsonObject request(int index) {
        return JsonParser.parseString(chat.requests().get(index)).getAsJsonObject();
    }

    private String userContent(int index) {
        return request(index).getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString();
    }

    private static JsonObject reply(String body) {
        String content = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("choices").get(0)
                .getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
        return JsonParser.parseString(content).getAsJsonObject();
    }
}
