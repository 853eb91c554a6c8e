/*
 * Serves as the single entry point for language-model requests. It builds a provider target from
 * global config, lets per-mind policies override that target and the request options, picks a
 * provider implementation and sends the prompt. ask adds cached relation facts and catalog text,
 * guards the prompt before and after the call, and records the decision. rewriteVisibleSpeech is a
 * leaner dialogue path with none of those extras. The two resolvers can be swapped at runtime and
 * reset from the shared routing registry, and both entry points return an empty string without
 * contacting a provider when AI is disabled.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindRelationContextCache;
import com.sx.sporeaimod.ProtoProvocationSemanticBridge;
import com.sx.sporeaimod.SporeEntityCatalog;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;

public final class AIClient {
    /**
     * One instance of each provider is shared by every request.
     */
    private static final AIProvider DEEPSEEK = new DeepSeekProvider();
    private static final AIProvider ZHIPU = new ZhipuProvider();
    private static final AIProvider VOLCENGINE = new VolcengineProvider();
    private static final AIProvider OPENAI_COMPATIBLE = new OpenAICompatibleProvider();
    private static final MindAIRoutingRegistry ROUTING_REGISTRY = MindAIRoutingRegistry.global();
    /**
     * Volatile so that a policy installed on one thread is seen by requests on others. Each
     * install replaces the whole resolver instead of changing it in place.
     */
    private static volatile MindAIProviderResolver mindProviderResolver =
            new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
    private static volatile MindAIRequestProfileResolver mindRequestProfileResolver =
            new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());

    private AIClient() {
    }

    public static MindAIRoutingRegistry routingRegistry() {
        return ROUTING_REGISTRY;
    }

    public static void installMindProviderPolicy(MindAIProviderPolicy policy) {
        mindProviderResolver = new MindAIProviderResolver(policy);
    }

    public static void installMindRequestProfilePolicy(MindAIRequestProfilePolicy policy) {
        mindRequestProfileResolver = new MindAIRequestProfileResolver(policy);
    }

    /**
     * Undoes both install methods by rebuilding each resolver from the registry's current
     * policies.
     */
    public static void restoreRoutingRegistryPolicies() {
        mindProviderResolver = new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
        mindRequestProfileResolver = new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());
    }

    /**
     * Uses the ACTION route with a 768-token output cap and no catalog or memory candidates, and
     * passes a null mind id to the full overload.
     */
    public static String ask(String prompt) {
        return ask(null, prompt, new AIRequestOptions(
                AIRequestRoute.ACTION, 768, 0, 0, 0));
    }

    public static String ask(String prompt, AIRequestOptions options) {
        return ask(null, prompt, options);
    }

    public static String ask(UUID mindId, String prompt, AIRequestOptions options) {
        if (!HiveConfig.ENABLE_AI.get()) {
            return "";
        }
        // The mind's policy may replace the global target. The provider is then chosen from the
        // resolved target's preset name and URL, not from the global ones.
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        // A null options argument gets the same defaults as the single-argument ask before the
        // mind's request profile is applied.
        AIRequestOptions baseOptions = options == null
                ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0)
                : options;
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, baseOptions);
        String relationFacts = MindRelationContextCache.get(mindId);
        String basePrompt = prompt == null ? "" : prompt;
        // Relation facts are appended under a labeled header only when the cache has some, so
        // minds without relations send the prompt unchanged.
        String contextualPrompt = relationFacts.isBlank()
                ? basePrompt
                : basePrompt + "\n\n【当前多心智关系事实】\n" + relationFacts;
        // Catalog lookup is passed in as a callback, so selection happens inside prepare with
        // whatever query and limit it derives. The provider call then uses prepared.options()
        // rather than safeOptions.
        AIRequestPreparation.Prepared prepared = AIRequestPreparation.prepare(
                contextualPrompt,
                safeOptions,
                (query, limit) -> {
                    SporeEntityCatalog.AiCatalogSelection selection =
                            SporeEntityCatalog.selectAiCatalog(query, limit);
                    return new AIRequestPreparation.CatalogResult(selection.text(), selection.count());
                }
        );
        // The same guarded text is sent to the provider, checked by sanitize and recorded, so all
        // three steps see identical input.
        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        String response = provider.ask(target.apiUrl(), target.apiKey(),
                target.model(), systemPrompt(), guardedPrompt, prepared.options());
        String sanitized = WishIntentGuard.sanitize(guardedPrompt, response);
        ProtoProvocationSemanticBridge.recordModelDecision(mindId, guardedPrompt, sanitized);
        return sanitized;
    }

    public static String rewriteVisibleSpeech(
            UUID mindId,
            String originalPrompt,
            String rewritePrompt,
            AIRequestOptions options
    ) {
        if (!HiveConfig.ENABLE_AI.get()) {
            return "";
        }
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        // Rewrites use the DIALOGUE route with a 256-token cap before the mind's request profile
        // is applied.
        AIRequestOptions dialogueOptions = new AIRequestOptions(
                AIRequestRoute.DIALOGUE,
                256,
                0,
                0,
                0);
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, dialogueOptions);
        // Personality context from the original prompt comes first, then the rewrite instructions.
        // A null rewritePrompt adds only the separator.
        String personalityAwarePrompt = MindSpeechRewriteContext.extract(originalPrompt)
                + "\n\n" + (rewritePrompt == null ? "" : rewritePrompt);
        // Unlike ask, the reply is returned without WishIntentGuard sanitizing or decision
        // recording.
        return provider.ask(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                personalityAwarePrompt,
                safeOptions);
    }

    private static AIProviderTarget currentGlobalTarget() {
        HiveConfig.AIProviderPreset preset = HiveConfig.AI_PROVIDER_PRESET.get();
        String apiUrl = HiveConfig.API_URL.get();
        String model = HiveConfig.MODEL.get();
        // Named presets replace the configured URL and model with built-in values, and only CUSTOM
        // and AUTO keep the configured ones. The API key always comes from config.
        if (preset != HiveConfig.AIProviderPreset.CUSTOM && preset != HiveConfig.AIProviderPreset.AUTO) {
            apiUrl = presetUrl(preset);
            model = presetModel(preset);
        }
        return new AIProviderTarget(preset.name(), apiUrl,
                HiveConfig.API_KEY.get(), model);
    }

    private static AIProvider selectProvider(String presetName, String apiUrl) {
        String normalized = presetName == null ? "" : presetName.trim().toUpperCase(Locale.ROOT);
        // Matching ignores case and surrounding whitespace and accepts several aliases per
        // provider, so " custom " becomes CUSTOM and picks OPENAI_COMPATIBLE. AUTO, blank and
        // unrecognized names fall back to detecting the provider from the URL host.
        return switch (normalized) {
            case "DEEPSEEK" -> DEEPSEEK;
            case "ZHIPU", "ZHIPU_GLM" -> ZHIPU;
            case "VOLCENGINE", "VOLCENGINE_DOUBAO", "DOUBAO" -> VOLCENGINE;
            case "OPENAI", "GOOGLE_GEMINI", "GEMINI", "ALIBABA_QWEN", "QWEN", "CUSTOM" -> OPENAI_COMPATIBLE;
            case "AUTO", "" -> detectProvider(apiUrl);
            default -> detectProvider(apiUrl);
        };
    }

    /**
     * Hosts are checked in a fixed order and the first match wins. A null, blank or unmatched URL
     * gets OPENAI_COMPATIBLE.
     */
    private static AIProvider detectProvider(String apiUrl) {
        if (isHost(apiUrl, "deepseek")) {
            return DEEPSEEK;
        }
        if (isHost(apiUrl, "bigmodel.cn")) {
            return ZHIPU;
        }
        if (isHost(apiUrl, "volces.com") || isHost(apiUrl, "volcengine.com")) {
            return VOLCENGINE;
        }
        return OPENAI_COMPATIBLE;
    }

    private static String presetUrl(HiveConfig.AIProviderPreset preset) {
        // Every enum constant has a case, so the switch compiles without a default and a new
        // preset must be added here. AUTO and CUSTOM read the configured URL.
        return switch (preset) {
            case DEEPSEEK -> "https://api.deepseek.com/chat/completions";
            case ZHIPU_GLM -> "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            case VOLCENGINE_DOUBAO -> "https://ark.cn-beijing.volces.com/api/v3";
            case OPENAI -> "https://api.openai.com/v1/chat/completions";
            case GOOGLE_GEMINI -> "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions";
            case ALIBABA_QWEN -> "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            case AUTO, CUSTOM -> HiveConfig.API_URL.get();
        };
    }

    private static String presetModel(HiveConfig.AIProviderPreset preset) {
        // Like presetUrl, this switch must cover every preset. AUTO and CUSTOM return the
        // configured model.
        return switch (preset) {
            case DEEPSEEK -> "deepseek-chat";
            case ZHIPU_GLM -> "glm-5.2";
            case VOLCENGINE_DOUBAO -> "doubao-seed-character-260628";
            case OPENAI -> "gpt-5-mini";
            case GOOGLE_GEMINI -> "gemini-3.7-flash";
            case ALIBABA_QWEN -> "qwen-plus";
            case AUTO, CUSTOM -> HiveConfig.MODEL.get();
        };
    }

    /**
     * Only the parsed host is searched, so a fragment that appears just in the path or query does
     * not count. A relative URL has a null host and never matches.
     */
    private static boolean isHost(String apiUrl, String fragment) {
        if (apiUrl == null || apiUrl.isBlank()) {
            return false;
        }
        try {
            String host = URI.create(apiUrl.trim()).getHost();
            return host != null && host.toLowerCase(Locale.ROOT).contains(fragment);
        } catch (Exception ignored) {
            // Unparseable URL: fall back to a plain substring match.
            return apiUrl.toLowerCase(Locale.ROOT).contains(fragment);
        }
    }

    /**
     * The prompt is rendered again on each request rather than stored.
     */
    private static String systemPrompt() {
        return AIStableSystemPrompt.render();
    }
}
