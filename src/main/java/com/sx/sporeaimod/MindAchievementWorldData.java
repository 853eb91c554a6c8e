package com.sx.sporeaimod;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Which player sided with which mind against which, kept on the overworld. */
public final class MindAchievementWorldData extends SavedData {
    private static final SavedData.Factory<MindAchievementWorldData> FACTORY =
            new SavedData.Factory<>(MindAchievementWorldData::new, MindAchievementWorldData::load, null);

    private final Set<String> sided = new LinkedHashSet<>();

    public static MindAchievementWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, "spore_ai_achievements");
    }

    public void recordPlayerSided(UUID playerId, UUID sidedMindId, UUID againstMindId, long gameTime) {
        sided.add(playerId + ">" + sidedMindId + ">" + againstMindId);
        setDirty();
    }

    boolean hasSided(UUID playerId, UUID sidedMindId, UUID againstMindId) {
        return sided.contains(playerId + ">" + sidedMindId + ">" + againstMindId);
    }

    private static MindAchievementWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        MindAchievementWorldData data = new MindAchievementWorldData();
        ListTag list = tag.getList("sided", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            data.sided.add(list.getCompound(i).getString("key"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (String key : sided) {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", key);
            list.add(entry);
        }
        tag.put("sided", list);
        return tag;
    }
}
