package com.sx.sporeaimod.ai;

public record PromptRouteDecision(AIRequestRoute route) {
}
