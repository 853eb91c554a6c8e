/*
 * Maps war milestones to advancement ids. The cost, count, target, time and campaign arguments do
 * not change which advancement is granted, because each hook grants on behalf of the source mind.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** War advancements, granted to the favored player of the mind that earned them. */
public final class MindWarAchievementManager {
    private MindWarAchievementManager() {
    }

    public static void onWarDeploymentSucceeded(ServerLevel level, WarCampaignRecord campaign, UUID sourceMindId,
                                                UUID targetMindId, int cost, int count, long now) {
        grant(level, sourceMindId, "war_deployment");
    }

    public static void onWarCampaignUnitKillCommitted(ServerLevel level, MultiMindWorldData multi, UUID sourceMindId,
                                                      UUID targetMindId, long now) {
        grant(level, sourceMindId, "war_unit_kill");
    }

    /**
     * Runs over both minds of every stored campaign. Each mind gets the campaign-start advancement
     * on every call, and the calamity advancement only while the campaign is in CALAMITY.
     */
    public static void reconcileCurrentCampaigns(ServerLevel level, MultiMindWorldData state) {
        for (WarCampaignRecord campaign : state.getWarCampaigns()) {
            for (UUID mindId : new UUID[]{campaign.firstMindId(), campaign.secondMindId()}) {
                grant(level, mindId, "war_campaign_started");
                if (campaign.phase() == WarPhase.CALAMITY) {
                    grant(level, mindId, "war_calamity_phase");
                }
            }
        }
    }

    /**
     * The favored player is looked up again on each grant.
     */
    private static void grant(ServerLevel level, UUID mindId, String id) {
        HivemindAIController.grantAdvancement(HivemindAIController.getFavoredPlayer(level, mindId), id);
    }
}
