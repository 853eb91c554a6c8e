/*
 * Handles the breaking of a mind's brain remnant block in two phases. captureBreakCandidate
 * records a position while the block is still there, its lineage is active and the mind is in
 * native, non-tumor recovery. commitConfirmedRemovals later replays each record and acts only if
 * the block is gone and every check still passes. PENDING is the only state the two calls share,
 * so capture must run before the block disappears and commit after it. A confirmed removal
 * consumes the lineage entry and may force recovery to fall back.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class MindBrainRemnantDestructionTracker {
    /**
     * Keyed by dimension and exact position, so capturing the same block twice keeps one entry.
     * LinkedHashMap keeps first-insertion order for the commit loop.
     */
    private static final Map<PendingKey, PendingBreak> PENDING = new LinkedHashMap<>();

    private MindBrainRemnantDestructionTracker() {
    }

    public static void captureBreakCandidate(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.hasChunkAt(pos) || !isBrainRemnant(level, pos)) {
            return;
        }
        String dimension = level.dimension().location().toString();
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        MultiMindWorldData.LineageRecord record = state.getLineage(dimension, pos);
        if (record == null || !record.active()) {
            return;
        }
        UUID mindId = record.mindId();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (!hive.isNativeRecoveryActive(mindId) || hive.isNativeTumorRecovery(mindId)) {
            return;
        }

        // The immutable copy keeps a mutable position passed in by the caller from changing the
        // key after insertion.
        BlockPos exactPos = pos.immutable();
        PENDING.put(new PendingKey(level.dimension(), exactPos), new PendingBreak(level.dimension(), exactPos, mindId));
    }

    public static void commitConfirmedRemovals(MinecraftServer server) {
        if (server == null || PENDING.isEmpty()) {
            return;
        }
        // The map is copied and then cleared, so each capture is processed once. Candidates that
        // fail any check below are dropped, not retried.
        List<PendingBreak> candidates = new ArrayList<>(PENDING.values());
        PENDING.clear();

        for (PendingBreak candidate : candidates) {
            ServerLevel level = server.getLevel(candidate.dimensionKey());
            // If the block is still a brain remnant, the break did not happen, so the capture is
            // discarded.
            if (level == null || !level.hasChunkAt(candidate.pos()) || isBrainRemnant(level, candidate.pos())) {
                continue;
            }
            String dimension = level.dimension().location().toString();
            UUID mindId = candidate.mindId();
            MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
            MultiMindWorldData.LineageRecord record = state.getLineage(dimension, candidate.pos());
            // The lineage must still belong to the mind seen at capture time and must still be
            // active.
            if (record == null || !mindId.equals(record.mindId()) || !record.active()) {
                continue;
            }
            HiveWorldData hive = HiveWorldData.get(server.overworld());
            if (!hive.isNativeRecoveryActive(mindId) || hive.isNativeTumorRecovery(mindId)) {
                continue;
            }
            int generation = record.generation();
            // consumeLineage runs before the generation test. A remnant whose generation differs
            // from the current death count is therefore still consumed, but it triggers no
            // fallback.
            if (state.consumeLineage(dimension, candidate.pos(), mindId) == null
                    || generation != hive.getDeathCount(mindId)) {
                continue;
            }
            boolean hasAnyActiveLineage = state.hasActiveLineageForMind(mindId);
            int activeRemnants = state.countActiveLineageForMindGeneration(mindId, generation);
            // Fall back when no lineage is left or too few remnants of this generation remain. For
            // example, with 4 active and one broken, 3 remain and recovery falls back.
            if (!hasAnyActiveLineage || activeRemnants < MindLineageManager.NATIVE_TUMOR_MINIMUM_REMNANTS) {
                MindCoreLifecycleService.fallbackNativeRecovery(level, mindId, level.getGameTime());
            }
        }
    }

    private static boolean isBrainRemnant(ServerLevel level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        // Matches any block in the spore namespace whose registry path contains "brain". Blocks
        // from other namespaces never count.
        return id != null && "spore".equals(id.getNamespace()) && id.getPath().contains("brain");
    }

    private record PendingKey(ResourceKey<Level> dimensionKey, BlockPos pos) {
    }

    private record PendingBreak(ResourceKey<Level> dimensionKey, BlockPos pos, UUID mindId) {
    }
}
