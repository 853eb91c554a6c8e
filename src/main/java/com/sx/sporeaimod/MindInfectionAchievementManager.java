/*
 * When an infected child inherits a mind, grants the infected_inherited advancement to that mind's
 * favored player; client-side levels are ignored.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindInfectionAchievementManager {
    private MindInfectionAchievementManager() {
    }

    public static void onInfectedInherited(Entity source, Entity child, UUID mindId) {
        if (child.level() instanceof ServerLevel level) {
            MindRecoveryAchievementManager.grantToFavored(level, mindId, "infected_inherited");
        }
    }
}
