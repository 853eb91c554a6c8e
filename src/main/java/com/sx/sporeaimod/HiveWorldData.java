/*
 * Persistent overworld store of per-mind state, keyed by mind UUID with one CompoundTag per mind.
 * Each tag holds the name, core entity id, lives, recovery flags, respawn time, meta state,
 * points, cooldown, affection per player and personality. Readers use peek(), which neither
 * inserts nor marks dirty, while every writer goes through mind(), which creates the entry and
 * marks the data dirty for saving. A death starts with beginNativeRecovery and ends in either
 * completeNativeRecovery or fallbackNativeRecovery. getRespawnReadyMindIds lists the minds whose
 * scheduled respawn time has arrived.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class HiveWorldData extends SavedData {
    /**
     * 20 ticks per second times 60 seconds times 2 gives 2400 ticks, or two minutes of game time.
     */
    public static final long RESPAWN_DELAY_TICKS = 20L * 60L * 2L;
    /**
     * Names are handed out in registration order; once the pool is used up, a number is appended.
     */
    private static final String[] MIND_NAMES = {"菌姬", "孢语", "髓音", "蔓瞳", "腐蕊", "苔心"};

    private final Map<UUID, CompoundTag> minds = new LinkedHashMap<>();

    public static HiveWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HiveWorldData::new, HiveWorldData::load, null), "spore_ai_hive");
    }

    /**
     * Returns a detached empty tag for unknown ids, so anything written to the result is lost;
     * setters therefore go through mind().
     */
    private CompoundTag peek(UUID mindId) {
        return minds.getOrDefault(mindId, new CompoundTag());
    }

    private CompoundTag mind(UUID mindId) {
        // Marked dirty before returning, because every caller writes to the returned tag.
        setDirty();
        return minds.computeIfAbsent(mindId, id -> new CompoundTag());
    }

    public void registerMind(UUID mindId, Entity core) {
        // The index is the count of already named minds, taken before this entry exists. With six
        // names, indexes 0 to 5 get no suffix; index 7 gets the second name plus suffix 2 (7 % 6 =
        // 1, 7 / 6 + 1 = 2).
        int index = getKnownMindIds().size();
        CompoundTag mind = mind(mindId);
        mind.putString("name", MIND_NAMES[index % MIND_NAMES.length]
                + (index < MIND_NAMES.length ? "" : String.valueOf(index / MIND_NAMES.length + 1)));
        mind.putString("core", core.getUUID().toString());
    }

    /**
     * Collects into a new LinkedHashSet, so iteration follows registration order and callers can
     * change the set without touching the store.
     */
    public Set<UUID> getKnownMindIds() {
        // A player's calamity pool is kept here too; only registered (named) entries are minds.
        return minds.keySet().stream().filter(id -> minds.get(id).contains("name"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public String getMindName(UUID mindId) {
        String name = peek(mindId).getString("name");
        // Unnamed or unknown ids get a fixed fallback name instead of an empty string.
        return name.isEmpty() ? "无名心智" : name;
    }

    public boolean isTrackedProto(UUID mindId, Entity core) {
        // Compares string forms, so a mind with no stored core (an empty string) never matches any
        // entity.
        return core.getUUID().toString().equals(peek(mindId).getString("core"));
    }

    public void trackCore(UUID mindId, Entity core) {
        CompoundTag mind = mind(mindId);
        mind.putString("core", core.getUUID().toString());
        // Tracking a live core clears any pending respawn and the dormant flag, so
        // getRespawnReadyMindIds stops listing this mind.
        mind.putLong("respawnAt", 0L);
        mind.putBoolean("dormant", false);
    }

    /**
     * A respawnAt of 0 means nothing is pending, so only positive times at or before now are
     * listed. For example, respawnAt 2400 is excluded at now 2399 and included at now 2400.
     */
    public List<UUID> getRespawnReadyMindIds(long now) {
        return minds.keySet().stream()
                .filter(id -> getRespawnAt(id) > 0L && getRespawnAt(id) <= now).toList();
    }

    public void beginNativeRecovery(UUID mindId, UUID coreEntityId, long gameTime, BlockPos origin) {
        CompoundTag mind = mind(mindId);
        // The death count rises each time a recovery starts and is separate from livesLost, which
        // only fallbackNativeRecovery raises.
        mind.putInt("deaths", mind.getInt("deaths") + 1);
        mind.putBoolean("recovery", true);
        mind.putBoolean("tumor", false);
        // The origin is stored as a packed long; getNativeRecoveryOrigin unpacks it, and HiveBrain
        // respawns the mind there.
        mind.putLong("origin", origin.asLong());
    }

    public void markTumorRecovery(UUID mindId) {
        // The tumor flag is set only during an active recovery, and isNativeTumorRecovery also
        // requires one.
        if (isNativeRecoveryActive(mindId)) {
            mind(mindId).putBoolean("tumor", true);
        }
    }

    public void completeNativeRecovery(UUID mindId, Entity proto) {
        mind(mindId).putBoolean("recovery", false);
        // trackCore also clears respawnAt and dormant, so a completed recovery leaves no pending
        // respawn.
        trackCore(mindId, proto);
    }

    public void fallbackNativeRecovery(UUID mindId, long now) {
        CompoundTag mind = mind(mindId);
        int livesLost = mind.getInt("livesLost") + 1;
        mind.putInt("livesLost", livesLost);
        mind.putBoolean("recovery", false);
        // Three lives in total: the third loss marks the mind dead and leaves respawnAt at 0, so
        // it is never listed for respawn. For example, livesLost going from 1 to 2 at now 1000
        // sets respawnAt to 3400.
        mind.putBoolean("dead", livesLost >= 3);
        mind.putLong("respawnAt", livesLost >= 3 ? 0L : now + RESPAWN_DELAY_TICKS);
    }

    public void markMindGirlDormant(UUID mindId, long now) {
        mind(mindId).putBoolean("dormant", true);
        // Going dormant schedules a respawn RESPAWN_DELAY_TICKS later without costing a life.
        mind(mindId).putLong("respawnAt", now + RESPAWN_DELAY_TICKS);
    }

    public int getDeathCount(UUID mindId) {
        return peek(mindId).getInt("deaths");
    }

    public int getRemainingLives(UUID mindId) {
        // Counts down from 3 and reaches 0 at the third loss, the point at which the dead flag is
        // set.
        return 3 - peek(mindId).getInt("livesLost");
    }

    public long getRespawnAt(UUID mindId) {
        return peek(mindId).getLong("respawnAt");
    }

    public long getHibernationUntil(UUID mindId) {
        // Hibernation reuses the respawnAt field rather than storing its own time.
        return getRespawnAt(mindId);
    }

    public boolean isNativeRecoveryActive(UUID mindId) {
        return peek(mindId).getBoolean("recovery");
    }

    public boolean isNativeTumorRecovery(UUID mindId) {
        return isNativeRecoveryActive(mindId) && peek(mindId).getBoolean("tumor");
    }

    public BlockPos getNativeRecoveryOrigin(UUID mindId) {
        // Returns null when no origin was ever stored, which makes HiveBrain.spawn fall back to
        // the surface above the world spawn.
        return peek(mindId).contains("origin") ? BlockPos.of(peek(mindId).getLong("origin")) : null;
    }

    public boolean isPermanentlyDead(UUID mindId) {
        return peek(mindId).getBoolean("dead");
    }

    public int getMetaState(UUID mindId) {
        // HiveBrain and MetamorphosisManager treat 1 as the humanoid form and 0 as the proto;
        // missing entries read as 0.
        return peek(mindId).getInt("meta");
    }

    public void setMetaState(UUID mindId, int metaState) {
        mind(mindId).putInt("meta", metaState);
    }

    public boolean isMindGirlDormant(UUID mindId) {
        return peek(mindId).getBoolean("dormant");
    }

    public int getMindInfectionPoints(UUID mindId) {
        return peek(mindId).getInt("points");
    }

    public void setMindInfectionPoints(UUID mindId, int points) {
        // Clamped at 0, so points never go negative.
        mind(mindId).putInt("points", Math.max(0, points));
    }

    public boolean tryDeductMindInfectionPoints(UUID mindId, int amount) {
        // Checks and deducts in one call. With 30 points, deducting 50 returns false and leaves
        // 30, while deducting 20 returns true and leaves 10.
        boolean enough = getMindInfectionPoints(mindId) >= amount;
        if (enough) {
            setMindInfectionPoints(mindId, getMindInfectionPoints(mindId) - amount);
        }
        return enough;
    }

    public long getCalamityCooldownUntil(UUID mindId) {
        return peek(mindId).getLong("cooldown");
    }

    public void setCalamityCooldownUntil(UUID mindId, long until) {
        mind(mindId).putLong("cooldown", until);
    }

    public double getAffection(UUID mindId, UUID playerId) {
        // Unknown minds or players read as 0.
        return peek(mindId).getCompound("affection").getDouble(playerId.toString());
    }

    public void setAffection(UUID mindId, UUID playerId, double value) {
        // Edits the stored affection tag when one exists; the put through mind() creates the entry
        // for a new mind and marks dirty. Values are clamped to 0 to 100, so 95 + 10 stores 100.
        CompoundTag affection = peek(mindId).getCompound("affection");
        affection.putDouble(playerId.toString(), Math.max(0.0D, Math.min(100.0D, value)));
        mind(mindId).put("affection", affection);
    }

    public boolean hasMindPlayerRelationship(UUID mindId, UUID playerId) {
        // Returns true once any affection value, even 0, has been stored for the player.
        return peek(mindId).getCompound("affection").contains(playerId.toString());
    }

    private static HiveWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        HiveWorldData data = new HiveWorldData();
        CompoundTag minds = tag.getCompound("minds");
        // Keys are the UUID strings written by save, and the loaded tags become the live mind
        // entries.
        minds.getAllKeys().forEach(id -> data.minds.put(UUID.fromString(id), minds.getCompound(id)));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag minds = new CompoundTag();
        // The live tags themselves are placed under their UUID strings.
        this.minds.forEach((id, mind) -> minds.put(id.toString(), mind));
        tag.put("minds", minds);
        return tag;
    }

    /**
     * Holds a mind's personality as read from or written to its personality tag; the revision is
     * stored and returned exactly as given.
     */
    public record Personality(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                              String advancedScript, LegacyPersonalityImportState legacyState, long revision) {
    }

    public Personality getPersonality(UUID mindId) {
        CompoundTag entry = peek(mindId).getCompound("personality");
        // Uses MindPersonalityProfile.DEFAULT's values when no traits are stored; the seven ints
        // are read in the constructor's order.
        int[] v = entry.contains("traits") ? entry.getIntArray("traits") : MindPersonalityProfile.DEFAULT.values();
        List<MindPersonalityStyleTrait> styles = new ArrayList<>();
        for (Tag style : entry.getList("styles", Tag.TAG_COMPOUND)) {
            styles.add(new MindPersonalityStyleTrait(((CompoundTag) style).getString("name"),
                    ((CompoundTag) style).getInt("strength")));
        }
        // The legacy state is stored as an ordinal, so a missing value reads as 0 (NOT_DECIDED),
        // and reordering that enum would change what saved data means.
        return new Personality(new MindPersonalityProfile(v[0], v[1], v[2], v[3], v[4], v[5], v[6]), styles,
                entry.getString("script"), LegacyPersonalityImportState.values()[entry.getInt("legacy")],
                entry.getLong("revision"));
    }

    public void setPersonality(UUID mindId, Personality personality) {
        // A fresh tag replaces the whole personality entry, so no field from an older entry
        // survives.
        CompoundTag entry = new CompoundTag();
        entry.putIntArray("traits", personality.profile().values());
        ListTag styles = new ListTag();
        for (MindPersonalityStyleTrait trait : personality.styleTraits()) {
            CompoundTag style = new CompoundTag();
            style.putString("name", trait.name());
            style.putInt("strength", trait.strength());
            styles.add(style);
        }
        entry.put("styles", styles);
        entry.putString("script", personality.advancedScript());
        entry.putInt("legacy", personality.legacyState().ordinal());
        entry.putLong("revision", personality.revision());
        mind(mindId).put("personality", entry);
    }
}
