/*
 * Immutable request settings whose constructor normalizes inputs, while forDecision derives the
 * output cap from the routed prompt kind.
 */
package com.sx.sporeaimod.ai;

public record AIRequestOptions(
        AIRequestRoute route,
        int maxOutputTokens,
        int catalogCandidateCount,
        int memoryCandidateCount,
        int memorySelectedCount
) {
    public AIRequestOptions {
        if (route == null) {
            route = AIRequestRoute.ACTION;
        }
        // A null route becomes ACTION, the cap stays at least 1 and the counts never go negative.
        maxOutputTokens = Math.max(1, maxOutputTokens);
        catalogCandidateCount = Math.max(0, catalogCandidateCount);
        memoryCandidateCount = Math.max(0, memoryCandidateCount);
        memorySelectedCount = Math.max(0, memorySelectedCount);
    }

    public static AIRequestOptions forDecision(
            PromptRouteDecision decision,
            int configuredMaxTokens,
            int catalogCandidateCount,
            int memoryCandidateCount,
            int memorySelectedCount
    ) {
        // A null decision is treated as DIALOGUE.
        AIRequestRoute route = decision == null ? AIRequestRoute.DIALOGUE : decision.route();
        int routeLimit = switch (route) {
            case DIALOGUE -> 384;
            case ACTION -> 768;
            case META -> 512;
        };
        // A configured value of 0 or less means the route limit, and the smaller of the two wins.
        // On ACTION, 1000 yields 768 and 200 yields 200.
        int configuredLimit = configuredMaxTokens > 0 ? configuredMaxTokens : routeLimit;
        return new AIRequestOptions(route, Math.min(routeLimit, configuredLimit),
                catalogCandidateCount, memoryCandidateCount, memorySelectedCount);
    }
}
