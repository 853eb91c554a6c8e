/*
 * Stores multimind state for the whole server under one SavedData on the overworld. It holds
 * lineage entries keyed by dimension and block position, the set of archived minds, a flag
 * recording whether a mind has ever appeared, and the pairwise relation and war-campaign maps.
 * Relation events come in through applyRelationEvent, and the periodic tickRelations and
 * tickWarCampaigns advance both maps. A campaign exists only while its pair is in CONFLICT and
 * both minds can wage war. Each mutator calls setDirty so the game writes the data, and save and
 * load mirror each other key for key.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MultiMindWorldData extends SavedData {
    /**
     * Lineage entries stay as raw NBT compounds with "mind", "generation" and "active" keys,
     * looked up by the key() string.
     */
    private CompoundTag lineage = new CompoundTag();
    /**
     * Keys are mind UUID strings; only the presence of a key matters.
     */
    private CompoundTag archived = new CompoundTag();
    private boolean worldHasSeenMind;

    public record LineageRecord(UUID mindId, int generation, boolean active) {
    }

    /**
     * Always resolves to the overworld's storage, so whichever level is passed, callers share one
     * instance.
     */
    public static MultiMindWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MultiMindWorldData::new, MultiMindWorldData::load, null), "spore_ai_multimind");
    }

    private static String key(String dimension, BlockPos pos) {
        // asLong packs the three coordinates into one long, so each block in each dimension gets
        // its own key.
        return dimension + "@" + pos.asLong();
    }

    private LineageRecord record(String key) {
        CompoundTag entry = lineage.getCompound(key);
        return new LineageRecord(entry.getUUID("mind"), entry.getInt("generation"), entry.getBoolean("active"));
    }

    public void recordLineage(String dimension, BlockPos pos, UUID mindId, int generation, boolean active) {
        CompoundTag entry = new CompoundTag();
        entry.putUUID("mind", mindId);
        entry.putInt("generation", generation);
        entry.putBoolean("active", active);
        // put replaces any earlier entry at the same position.
        lineage.put(key(dimension, pos), entry);
        setDirty();
    }

    public LineageRecord getLineage(String dimension, BlockPos pos) {
        return lineage.contains(key(dimension, pos)) ? record(key(dimension, pos)) : null;
    }

    /**
     * Removes the entry only if it belongs to the given mind; an absent or mismatched entry
     * returns null and stays in place.
     */
    public LineageRecord consumeLineage(String dimension, BlockPos pos, UUID mindId) {
        LineageRecord record = getLineage(dimension, pos);
        if (record == null || !record.mindId().equals(mindId)) {
            return null;
        }
        lineage.remove(key(dimension, pos));
        setDirty();
        return record;
    }

    private Stream<LineageRecord> activeLineage(UUID mindId) {
        // Decodes every lineage entry on each call, so the cost grows with the number of recorded
        // positions.
        return lineage.getAllKeys().stream().map(this::record).filter(r -> r.active() && r.mindId().equals(mindId));
    }

    public boolean hasActiveLineageForMind(UUID mindId) {
        return activeLineage(mindId).count() > 0;
    }

    public int countActiveLineageForMindGeneration(UUID mindId, int generation) {
        return (int) activeLineage(mindId).filter(r -> r.generation() == generation).count();
    }

    /**
     * Every entry of the mind is marked inactive, but none is removed, so getLineage still finds
     * them.
     */
    public void deactivateLineageForMind(UUID mindId) {
        lineage.getAllKeys().stream().filter(key -> record(key).mindId().equals(mindId))
                .forEach(key -> lineage.getCompound(key).putBoolean("active", false));
        setDirty();
    }

    public boolean isArchived(UUID mindId) {
        return archived.contains(String.valueOf(mindId));
    }

    public Set<UUID> getArchivedMindIds() {
        return archived.getAllKeys().stream().map(UUID::fromString).collect(Collectors.toSet());
    }

    public void archiveMind(UUID mindId) {
        archived.putBoolean(mindId.toString(), true);
        setDirty();
    }

    public boolean hasWorldSeenMind() {
        return worldHasSeenMind;
    }

    public void markWorldHasSeenMind() {
        worldHasSeenMind = true;
        setDirty();
    }

    public void clearWorldHasSeenMind() {
        worldHasSeenMind = false;
        setDirty();
    }

    /**
     * getCompound and getList return empty tags for missing keys, so a save without relations or
     * campaigns loads with empty maps.
     */
    private static MultiMindWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        MultiMindWorldData data = new MultiMindWorldData();
        data.lineage = tag.getCompound("lineage");
        data.archived = tag.getCompound("archived");
        data.worldHasSeenMind = tag.getBoolean("worldHasSeenMind");
        data.loadRelations(tag);
        data.loadWarCampaigns(tag);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("lineage", lineage);
        tag.put("archived", archived);
        tag.putBoolean("worldHasSeenMind", worldHasSeenMind);
        saveRelations(tag);
        saveWarCampaigns(tag);
        return tag;
    }

    /**
     * Insertion order is kept, so iteration and the saved list follow the order in which pairs
     * first appeared.
     */
    private final Map<String, MindRelationRecord> relations = new LinkedHashMap<>();

    public MindRelationRecord getRelation(UUID first, UUID second) {
        return relations.get(MindConflictRules.pairKey(first, second));
    }

    public List<MindRelationRecord> getAllRelations() {
        // Returns an immutable snapshot, so later changes do not show through it.
        return List.copyOf(relations.values());
    }

    public List<MindRelationRecord> getRelationsFor(UUID mindId) {
        return relations.values().stream()
                .filter(r -> r.firstMindId().equals(mindId) || r.secondMindId().equals(mindId)).toList();
    }

    public boolean acceptsDynamicRelationEvent(UUID mindId) {
        return mindId != null && !isArchived(mindId);
    }

    public boolean applyRelationEvent(MindRelationEvent event, MindConflictTuning tuning) {
        String key = MindConflictRules.pairKey(event.sourceMindId(), event.targetMindId());
        // The event is rejected when conflict is disabled, when intensity is 0, when the pair key
        // is empty, or when either mind is archived.
        if (!tuning.enabled() || tuning.intensity() <= 0.0D || key.isEmpty()
                || isArchived(event.sourceMindId()) || isArchived(event.targetMindId())) {
            return false;
        }
        // A pair seen for the first time starts as neutral at the event's time.
        MindRelationRecord old = relations.getOrDefault(key,
                MindRelationRecord.neutral(event.sourceMindId(), event.targetMindId(), event.gameTime()));
        MindRelationRecord updated = old.withEvent(event, tuning);
        relations.put(key, updated);
        setDirty();
        // Returns true only if state or tension changed. At tension 100 with no state change it
        // returns false, even though the new record, with its updated lastEventAt and history, has
        // been stored.
        return updated.state() != old.state() || updated.tension() != old.tension();
    }

    public void tickRelations(MindConflictTuning tuning, long now, long elapsedTicks) {
        // Every relation is advanced by the same elapsed ticks, and the data is marked dirty even
        // when nothing changed.
        relations.replaceAll((key, r) -> r.tick(tuning, now, elapsedTicks));
        setDirty();
    }

    private void loadRelations(CompoundTag tag) {
        ListTag list = tag.getList("relations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            MindRelationRecord record = MindRelationRecord.load(list.getCompound(i));
            // The key is recomputed from the stored ids, so entries that share a pair key collapse
            // to the last one loaded.
            relations.put(MindConflictRules.pairKey(record.firstMindId(), record.secondMindId()), record);
        }
    }

    private void saveRelations(CompoundTag tag) {
        ListTag list = new ListTag();
        relations.values().forEach(record -> list.add(record.save()));
        tag.put("relations", list);
    }

    private final Map<String, WarCampaignRecord> warCampaigns = new LinkedHashMap<>();

    public List<WarCampaignRecord> getWarCampaigns() {
        return List.copyOf(warCampaigns.values());
    }

    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning tuning, HiveWorldData hive) {
        // Opens a campaign for the event's pair if it qualifies, then reports true only for a
        // UNIT_KILL whose pair now has a campaign.
        ensureWarCampaign(getRelation(event.sourceMindId(), event.targetMindId()), hive, event.gameTime());
        return event.type() == MindRelationEvent.Type.UNIT_KILL
                && warCampaigns.containsKey(MindConflictRules.pairKey(event.sourceMindId(), event.targetMindId()));
    }

    public void tickWarCampaigns(HiveWorldData hive, WarTuning tuning, long now, long elapsed) {
        // First drops campaigns whose relation has left CONFLICT or where either side can no
        // longer wage war.
        warCampaigns.values().removeIf(c -> getRelation(c.firstMindId(), c.secondMindId()).state() != MindRelationState.CONFLICT
                || !canWage(c.firstMindId(), hive, now) || !canWage(c.secondMindId(), hive, now));
        // Then adds a campaign for each CONFLICT relation that lacks one; new campaigns start at
        // SKIRMISH with 0 ticks and advance by elapsed within this same call.
        relations.values().forEach(relation -> ensureWarCampaign(relation, hive, now));
        long phaseTicks = tuning.phaseMinutes() * 1200L;
        warCampaigns.replaceAll((key, c) -> {
            WarPhase phase = c.phase();
            long ticks = c.phaseTicks() + elapsed;
            // Surplus ticks carry into the next phase, in WarPhase declaration order. With 3 phase
            // minutes (3600 ticks), 3000 stored plus 1000 elapsed moves up one phase with 400
            // ticks left. A large elapsed can skip several phases in one call. At CALAMITY the
            // ticks keep accumulating. phaseMinutes is at least 1, so the loop always ends.
            while (phase != WarPhase.CALAMITY && ticks >= phaseTicks) {
                phase = WarPhase.values()[phase.ordinal() + 1];
                ticks -= phaseTicks;
            }
            return new WarCampaignRecord(c.firstMindId(), c.secondMindId(), phase, c.startedAt(), ticks);
        });
        setDirty();
    }

    public void clearWarCampaignsFor(UUID mindId) {
        warCampaigns.values().removeIf(c -> c.firstMindId().equals(mindId) || c.secondMindId().equals(mindId));
        setDirty();
    }

    private void ensureWarCampaign(MindRelationRecord relation, HiveWorldData hive, long now) {
        if (relation != null && relation.state() == MindRelationState.CONFLICT
                && canWage(relation.firstMindId(), hive, now) && canWage(relation.secondMindId(), hive, now)) {
            // computeIfAbsent leaves an existing campaign, and its progress, untouched.
            warCampaigns.computeIfAbsent(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()),
                    key -> new WarCampaignRecord(relation.firstMindId(), relation.secondMindId(), WarPhase.SKIRMISH, now, 0L));
            setDirty();
        }
    }

    private boolean canWage(UUID mindId, HiveWorldData hive, long now) {
        // A mind can wage war only if it is not archived, not permanently dead and not in native
        // recovery, and its respawn time has passed.
        return !isArchived(mindId) && !hive.isPermanentlyDead(mindId) && !hive.isNativeRecoveryActive(mindId)
                && hive.getRespawnAt(mindId) <= now;
    }

    private void loadWarCampaigns(CompoundTag tag) {
        ListTag list = tag.getList("warCampaigns", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            WarCampaignRecord c = new WarCampaignRecord(e.getUUID("first"), e.getUUID("second"),
                    WarPhase.valueOf(e.getString("phase")), e.getLong("startedAt"), e.getLong("phaseTicks"));
            warCampaigns.put(MindConflictRules.pairKey(c.firstMindId(), c.secondMindId()), c);
        }
    }

    private void saveWarCampaigns(CompoundTag tag) {
        ListTag list = new ListTag();
        for (WarCampaignRecord c : warCampaigns.values()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("first", c.firstMindId());
            e.putUUID("second", c.secondMindId());
            e.putString("phase", c.phase().name());
            e.putLong("startedAt", c.startedAt());
            e.putLong("phaseTicks", c.phaseTicks());
            list.add(e);
        }
        tag.put("warCampaigns", list);
    }
}
