/*
 * Runs AIClient against the chat endpoint that startChat sets up, with System.out and System.err
 * captured so each test can check the client's log lines. Each test asks for one random mind with
 * the CHAT options, then checks the recorded request bodies, the reply and the captured log.
 * Per-mind provider and request-profile policies set inside a test, and the relation-fact cache,
 * are reset after every test.
 */
package com.sx.sporeaimod.ai;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.sx.sporeaimod.HiveConfig.*;
import static com.sx.sporeaimod.ai.AIClient.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.*;
import java.io.*;
import java.util.UUID;
import org.junit.jupiter.api.*;

class AIClientTest extends HostTest {
    static final AIRequestOptions CHAT = new AIRequestOptions(AIRequestRoute.ACTION, 768, 3, 0, 0);
    static final String HELLO = "【玩家发言】\nSteve：你好";
    final UUID mind = UUID.randomUUID();
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final PrintStream out = System.out, err = System.err;

    @BeforeEach
    void setUp() {
        startChat();
        MODEL.set("global-model");
        PrintStream capture = new PrintStream(log, true, UTF_8);
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    void tearDown() {
        System.setOut(out);
        System.setErr(err);
        restoreRoutingRegistryPolicies();
        MindRelationContextCache.clearAll();
    }

    @Test
    void askAddsFactsCatalogAndWishRuleAndReturnsTheReply() {
        MindRelationContextCache.put(mind, "你与「灰烬」处于冲突。");
        String body = ask("【玩家发言】\nSteve：召唤 spore:sieger");
        String sent = userMessage(0);
        // The first prompt's request carries the relation fact after a blank line, the wish rule
        // block and a catalog line priced with COST_TIER_5.
        assertTrue(sent.contains("\n\n【当前多心智关系事实】\n你与「灰烬」处于冲突。") && sent.contains("【愿望约束】")
                && sent.contains("【可部署单位目录】\n- spore:sieger（攻城者）消耗 " + COST_TIER_5.get()), sent);
        assertTrue(body.contains("calamity") && chat.requests().get(0).contains("\"model\":\"global-model\""), body);
        assertTrue(log().contains(" 用量（ACTION）：输入 "), log());

        body = ask("【玩家发言】\nSummoner_Li：spore:sieger 真可怕");
        // Another speaker naming the same unit gets no wish rule, and the reply no longer contains
        // calamity.
        assertFalse(userMessage(1).contains("【愿望约束】") || body.contains("calamity"), body);

        ENABLE_AI.set(false);
        assertEquals("", AIClient.ask(HELLO));
        assertEquals("", rewriteVisibleSpeech(mind, "【人格设定】\n冷淡", "改写", null));
        // With AI disabled, both calls return an empty string without sending, so only the two
        // earlier requests exist.
        assertEquals(2, chat.requests().size());
    }

    @Test
    void rewriteSendsPersonaBlocksWithDialogueBudgetUnsanitized() {
        String tone = MindDialogueTonePolicy.render("CLOSE", true);
        String body = rewriteVisibleSpeech(mind, "你是蜂巢心智「苔」。\n\n【人格设定】\n病娇 80\n\n" + tone
                + HELLO, "改写：spore:sieger 来了", CHAT);
        // Only the persona and tone blocks of the system prompt are kept, followed by the
        // instruction; the leading line and the trailing speech are dropped, and the spore id
        // stays as written.
        assertEquals("【人格设定】\n病娇 80\n\n" + tone.strip() + "\n\n改写：spore:sieger 来了", userMessage(0));
        // The dialogue route caps max_tokens at 256 even though CHAT asks for 768.
        assertTrue(log().contains("用量（DIALOGUE）") && chat.requests().get(0).contains("\"max_tokens\":256"));
        assertTrue(body.contains("calamity"), body);
    }

    @Test
    void mindPoliciesRouteOneMindUntilRestored() {
        String base = chat.url().replace("/chat/completions", "");
        // The padded preset and a base URL without the chat path still reach the test endpoint, as
        // request 0 shows.
        installMindProviderPolicy(id -> id.equals(mind) ? new AIProviderTarget(" doubao ", base, "k", "mind-model") : null);
        installMindRequestProfilePolicy((id, options) -> id.equals(mind)
                ? new AIRequestOptions(options.route(), 40, 0, 0, 0) : null);
        ask(HELLO);
        assertTrue(log().contains("火山方舟"), log());
        AIClient.ask(UUID.randomUUID(), HELLO, CHAT);
        restoreRoutingRegistryPolicies();
        ask(HELLO);
        assertTrue(chat.requests().get(0).contains("\"model\":\"mind-model\"") && chat.requests().get(0).contains("\"max_tokens\":40"));
        // Requests 1 and 2, from the other mind and after the restore, both fall back to the
        // global model and 768.
        assertTrue(chat.requests().subList(1, 3).stream().allMatch(r -> r.contains("global-model") && r.contains("\"max_tokens\":768")));
    }

    @Test
    void providersArePickedByPresetAliasOrHostAndFailQuietly() {
        fails("AUTO", "https://api.deepseek.com/x", "DeepSeek");
        fails("", "https://open.bigmodel.cn/x", "Zhipu");
        fails("unknown", "https://ark.cn-beijing.volces.com/x", "Volcengine");
        fails("AUTO", "https://example.org/x", "OpenAI兼容");
        // This URL already ends in the chat path but targets /models, giving a 404; the log check
        // below rules out a doubled path.
        String notChat = chat.url().replace("/chat/completions", "/models?/chat/completions");
        String[][] cases = {{"", "k", "URL 未设置"}, {chat.url(), " ", "API Key 未设置"},
                {notChat, "k", "状态码：404"}, {"http://127.0.0.1:1/v1/chat/completions", "k", "通信失败"}};
        for (String[] p : new String[][]{{"DEEPSEEK", "DeepSeek"}, {"zhipu_glm", "Zhipu"}, {"VOLCENGINE", "Volcengine"},
                {"qwen", "OpenAI兼容"}}) {
            for (String[] c : cases) {
                installMindProviderPolicy(id -> new AIProviderTarget(p[0], c[0], c[1], "m"));
                assertEquals("", ask(HELLO));
                String l = log();
                assertTrue(l.startsWith("[Spore AI] " + p[1]) && l.contains(c[2]) && !l.contains("completions/chat"), l);
            }
        }
        assertTrue(chat.requests().isEmpty());
    }

    void fails(String preset, String url, String provider) {
        // A blank key makes the call fail, so only the provider label picked from preset or host
        // is checked.
        installMindProviderPolicy(id -> new AIProviderTarget(preset, url, " ", "m"));
        ask(HELLO);
        assertTrue(log().startsWith("[Spore AI] " + provider), log());
    }

    String log() { return log.toString(UTF_8); }

    String ask(String prompt) {
        // Clearing the buffer makes log() hold only this call's output, which the startsWith
        // checks rely on.
        log.reset();
        return AIClient.ask(mind, prompt, CHAT);
    }
}
