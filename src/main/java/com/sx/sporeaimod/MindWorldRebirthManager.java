package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class MindWorldRebirthManager {
    private MindWorldRebirthManager() {
    }

    /**
     * A permanently dead mind is archived and its units orphaned. When no unarchived mind is left,
     * the world counts as having seen no mind, so a new proto rises.
     */
    public static void archivePermanentlyDeadMind(ServerLevel level, UUID mindId, BlockPos origin) {
        MultiMindWorldData state = MultiMindWorldData.get(level);
        state.archiveMind(mindId);
        MindLineageManager.deactivateLineage(level, mindId);
        MindLineageManager.orphanAffiliatedUnits(level, mindId);
        HiveWorldData hive = HiveWorldData.get(level);
        System.out.println("[Spore AI] 心智 " + hive.getMindName(mindId) + " 已永久消亡，归档。");
        if (hive.getKnownMindIds().stream().allMatch(state::isArchived)) {
            state.clearWorldHasSeenMind();
        }
    }
}
