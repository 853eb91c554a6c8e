/*
 * Persistent overworld record of which player sided with which mind against which other mind. Each
 * record is a boolean flag under a composite string key, and only whether a key exists matters.
 * The store is shared through the overworld's data storage under one name.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindAchievementWorldData extends SavedData {
    private CompoundTag sided = new CompoundTag();

    public static MindAchievementWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MindAchievementWorldData::new, MindAchievementWorldData::load, null),
                "spore_ai_achievements");
    }

    public void recordPlayerSided(UUID playerId, UUID sidedMindId, UUID againstMindId, long gameTime) {
        // The key is playerId>sidedMindId>againstMindId, so the order of the two mind ids matters,
        // and repeat records overwrite the same key.
        sided.putBoolean(playerId + ">" + sidedMindId + ">" + againstMindId, true);
        setDirty();
    }

    boolean hasSided(UUID playerId, UUID sidedMindId, UUID againstMindId) {
        return sided.contains(playerId + ">" + sidedMindId + ">" + againstMindId);
    }

    private static MindAchievementWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        MindAchievementWorldData data = new MindAchievementWorldData();
        // Replaces the constructor's empty tag with the saved one; a missing tag loads as empty.
        data.sided = tag.getCompound("sided");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("sided", sided);
        return tag;
    }
}
