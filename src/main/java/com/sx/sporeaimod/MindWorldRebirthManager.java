/*
 * Retires a mind that will not return: it archives the mind, deactivates its lineage entries and
 * orphans its affiliated units. Once every known mind is archived, it also clears the flag
 * recording that the world has seen a mind.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class MindWorldRebirthManager {
    private MindWorldRebirthManager() {
    }

    public static void archivePermanentlyDeadMind(ServerLevel level, UUID mindId, BlockPos origin) {
        MultiMindWorldData state = MultiMindWorldData.get(level);
        state.archiveMind(mindId);
        MindLineageManager.deactivateLineage(level, mindId);
        MindLineageManager.orphanAffiliatedUnits(level, mindId);
        // allMatch is true for an empty stream, so the flag is also cleared when no minds are
        // known.
        if (HiveWorldData.get(level).getKnownMindIds().stream().allMatch(state::isArchived)) {
            state.clearWorldHasSeenMind();
        }
    }
}
