package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class WarDeploymentScheduler {
    private static final Map<String, Long> LAST_WAVE = new HashMap<>();

    private WarDeploymentScheduler() {
    }

    public record DeploymentAttempt(UUID sourceMindId, UUID targetMindId, WarCampaignRecord campaign) {
    }

    public static void clearAll() {
        LAST_WAVE.clear();
    }

    public static void tick(MinecraftServer server, MultiMindWorldData state, long now) {
        Set<String> live = new HashSet<>();
        for (WarCampaignRecord campaign : state.getWarCampaigns()) {
            for (DeploymentAttempt attempt : new DeploymentAttempt[]{
                    new DeploymentAttempt(campaign.firstMindId(), campaign.secondMindId(), campaign),
                    new DeploymentAttempt(campaign.secondMindId(), campaign.firstMindId(), campaign)}) {
                String key = attempt.sourceMindId() + ">" + attempt.targetMindId() + "@" + campaign.startedAt();
                live.add(key);
                Long wave = waveNumber(attempt, now);
                if (!wave.equals(LAST_WAVE.put(key, wave))) {
                    WarDeploymentExecutor.execute(server, attempt, now);
                }
            }
        }
        LAST_WAVE.keySet().retainAll(live);
    }

    public static int batchSize(DeploymentAttempt attempt) {
        return attempt.campaign() == null ? 0 : attempt.campaign().phase().ordinal() + 2;
    }

    public static long waveNumber(DeploymentAttempt attempt, long now) {
        return (now - attempt.campaign().startedAt()) / 600L;
    }
}
