package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Sends each campaign's waves: every WAVE_INTERVAL_TICKS each side deploys once against the other
 * through WarDeploymentExecutor. Called on each relation tick.
 */
public final class WarDeploymentScheduler {
    static final long WAVE_INTERVAL_TICKS = 600L;
    /** The last wave number attempted per direction of a campaign. */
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
            attempt(server, new DeploymentAttempt(campaign.firstMindId(), campaign.secondMindId(), campaign), now, live);
            attempt(server, new DeploymentAttempt(campaign.secondMindId(), campaign.firstMindId(), campaign), now, live);
        }
        LAST_WAVE.keySet().retainAll(live);
    }

    private static void attempt(MinecraftServer server, DeploymentAttempt attempt, long now, Set<String> live) {
        String key = attempt.sourceMindId() + ">" + attempt.targetMindId() + "@" + attempt.campaign().startedAt();
        live.add(key);
        long wave = waveNumber(attempt, now);
        Long last = LAST_WAVE.get(key);
        if (last != null && last >= wave) {
            return;
        }
        // A wave is tried once; a wave that could not deploy waits for the next interval.
        LAST_WAVE.put(key, wave);
        WarDeploymentExecutor.execute(server, attempt, now);
    }

    /**
     * Two units in the first phase, one more per later phase; 0 without a campaign.
     */
    public static int batchSize(DeploymentAttempt attempt) {
        return attempt.campaign() == null ? 0 : attempt.campaign().phase().ordinal() + 2;
    }

    /**
     * Waves counted from the campaign start; wave 0 goes out at once.
     */
    public static long waveNumber(DeploymentAttempt attempt, long now) {
        return (now - attempt.campaign().startedAt()) / WAVE_INTERVAL_TICKS;
    }
}
