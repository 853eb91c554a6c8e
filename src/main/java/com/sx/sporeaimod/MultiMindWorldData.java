package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * State shared between minds, kept on the overworld: brain remnant lineage by dimension and
 * position, the archive of permanently dead minds, whether the world has seen a mind, relations
 * and war campaigns.
 */
public final class MultiMindWorldData extends SavedData {
    private static final String NAME = "spore_ai_multimind";
    private static final SavedData.Factory<MultiMindWorldData> FACTORY =
            new SavedData.Factory<>(MultiMindWorldData::new, MultiMindWorldData::load, null);

    private final Map<LineageKey, LineageRecord> lineage = new LinkedHashMap<>();
    private final Set<UUID> archived = new LinkedHashSet<>();
    private boolean worldHasSeenMind;

    public record LineageRecord(UUID mindId, int generation, boolean active) {
    }

    private record LineageKey(String dimension, BlockPos pos) {
    }

    public static MultiMindWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public void recordLineage(String dimension, BlockPos pos, UUID mindId, int generation, boolean active) {
        lineage.put(new LineageKey(dimension, pos.immutable()), new LineageRecord(mindId, generation, active));
        setDirty();
    }

    public LineageRecord getLineage(String dimension, BlockPos pos) {
        return lineage.get(new LineageKey(dimension, pos));
    }

    /** Removes and returns the record at that spot when it belongs to the mind, else null. */
    public LineageRecord consumeLineage(String dimension, BlockPos pos, UUID mindId) {
        LineageRecord record = getLineage(dimension, pos);
        if (record == null || !record.mindId().equals(mindId)) {
            return null;
        }
        lineage.remove(new LineageKey(dimension, pos));
        setDirty();
        return record;
    }

    public boolean hasActiveLineageForMind(UUID mindId) {
        return lineage.values().stream().anyMatch(r -> r.active() && r.mindId().equals(mindId));
    }

    public int countActiveLineageForMindGeneration(UUID mindId, int generation) {
        return (int) lineage.values().stream()
                .filter(r -> r.active() && r.generation() == generation && r.mindId().equals(mindId))
                .count();
    }

    public void deactivateLineageForMind(UUID mindId) {
        lineage.replaceAll((key, r) -> r.mindId().equals(mindId) ? new LineageRecord(r.mindId(), r.generation(), false) : r);
        setDirty();
    }

    public boolean isArchived(UUID mindId) {
        return mindId != null && archived.contains(mindId);
    }

    public Set<UUID> getArchivedMindIds() {
        return Set.copyOf(archived);
    }

    public void archiveMind(UUID mindId) {
        archived.add(mindId);
        setDirty();
    }

    public boolean hasWorldSeenMind() {
        return worldHasSeenMind;
    }

    public void markWorldHasSeenMind() {
        worldHasSeenMind = true;
        setDirty();
    }

    /** After every mind is archived the world counts as having seen none, so a new proto starts. */
    public void clearWorldHasSeenMind() {
        worldHasSeenMind = false;
        setDirty();
    }

    private static MultiMindWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        MultiMindWorldData data = new MultiMindWorldData();
        ListTag records = tag.getList("lineage", Tag.TAG_COMPOUND);
        for (int i = 0; i < records.size(); i++) {
            CompoundTag entry = records.getCompound(i);
            data.lineage.put(new LineageKey(entry.getString("dimension"), BlockPos.of(entry.getLong("pos"))),
                    new LineageRecord(entry.getUUID("mind"), entry.getInt("generation"), entry.getBoolean("active")));
        }
        ListTag archive = tag.getList("archived", Tag.TAG_COMPOUND);
        for (int i = 0; i < archive.size(); i++) {
            data.archived.add(archive.getCompound(i).getUUID("mind"));
        }
        data.worldHasSeenMind = tag.getBoolean("worldHasSeenMind");
        data.loadRelations(tag);
        data.loadWarCampaigns(tag);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag records = new ListTag();
        lineage.forEach((key, record) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", key.dimension());
            entry.putLong("pos", key.pos().asLong());
            entry.putUUID("mind", record.mindId());
            entry.putInt("generation", record.generation());
            entry.putBoolean("active", record.active());
            records.add(entry);
        });
        tag.put("lineage", records);
        ListTag archive = new ListTag();
        for (UUID mindId : archived) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("mind", mindId);
            archive.add(entry);
        }
        tag.put("archived", archive);
        tag.putBoolean("worldHasSeenMind", worldHasSeenMind);
        saveRelations(tag);
        saveWarCampaigns(tag);
        return tag;
    }

    // --- relations (H5) ---
    private final Map<String, MindRelationRecord> relations = new LinkedHashMap<>();

    /** The pair's record in either order, or null. */
    public MindRelationRecord getRelation(UUID first, UUID second) {
        return relations.get(MindConflictRules.pairKey(first, second));
    }

    public List<MindRelationRecord> getAllRelations() {
        return List.copyOf(relations.values());
    }

    public List<MindRelationRecord> getRelationsFor(UUID mindId) {
        return relations.values().stream().filter(r -> r.involves(mindId)).toList();
    }

    public boolean acceptsDynamicRelationEvent(UUID mindId) {
        return mindId != null && !isArchived(mindId);
    }

    /** Applies the event to its pair; true when the pair's tension or state changed. */
    public boolean applyRelationEvent(MindRelationEvent event, MindConflictTuning tuning) {
        if (!tuning.enabled() || tuning.intensity() <= 0.0D
                || !acceptsDynamicRelationEvent(event.sourceMindId()) || !acceptsDynamicRelationEvent(event.targetMindId())) {
            return false;
        }
        String key = MindConflictRules.pairKey(event.sourceMindId(), event.targetMindId());
        if (key.isEmpty()) {
            return false;
        }
        MindRelationRecord old = relations.get(key);
        if (old == null) {
            old = MindRelationRecord.neutral(event.sourceMindId(), event.targetMindId(), event.gameTime());
        }
        MindRelationRecord updated = old.withEvent(event, tuning);
        relations.put(key, updated);
        setDirty();
        return updated.state() != old.state() || updated.tension() != old.tension();
    }

    public void tickRelations(MindConflictTuning tuning, long now, long elapsedTicks) {
        for (Map.Entry<String, MindRelationRecord> entry : relations.entrySet()) {
            MindRelationRecord next = entry.getValue().tick(tuning, now, elapsedTicks);
            if (!next.equals(entry.getValue())) {
                entry.setValue(next);
                setDirty();
            }
        }
    }

    private void loadRelations(CompoundTag tag) {
        ListTag list = tag.getList("relations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            MindRelationRecord record = MindRelationRecord.load(list.getCompound(i));
            relations.put(MindConflictRules.pairKey(record.firstMindId(), record.secondMindId()), record);
        }
    }

    private void saveRelations(CompoundTag tag) {
        ListTag list = new ListTag();
        relations.values().forEach(record -> list.add(record.save()));
        tag.put("relations", list);
    }

    // --- war campaigns (H7) ---
    private final Map<String, WarCampaignRecord> warCampaigns = new LinkedHashMap<>();

    public List<WarCampaignRecord> getWarCampaigns() {
        return List.copyOf(warCampaigns.values());
    }

    /**
     * Starts the pair's campaign when it is in CONFLICT and has none, and scores a unit kill for
     * the killer's side. True when a kill was scored.
     */
    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning tuning, HiveWorldData hive) {
        ensureWarCampaign(getRelation(event.sourceMindId(), event.targetMindId()), hive, event.gameTime());
        String key = MindConflictRules.pairKey(event.sourceMindId(), event.targetMindId());
        WarCampaignRecord c = warCampaigns.get(key);
        if (c == null || event.type() != MindRelationEvent.Type.UNIT_KILL) {
            return false;
        }
        boolean first = event.sourceMindId().equals(c.firstMindId());
        warCampaigns.put(key, new WarCampaignRecord(c.firstMindId(), c.secondMindId(), c.phase(), c.startedAt(),
                c.phaseTicks(), c.firstKills() + (first ? 1 : 0), c.secondKills() + (first ? 0 : 1)));
        setDirty();
        return true;
    }

    /**
     * Campaigns of pairs no longer in CONFLICT, or of a mind that is dead, end; CONFLICT pairs get
     * a campaign; each phase lasts phaseMinutes, the last (CALAMITY) until the campaign ends.
     */
    public void tickWarCampaigns(HiveWorldData hive, WarTuning tuning, long now, long elapsed) {
        warCampaigns.values().removeIf(c -> {
            MindRelationRecord relation = getRelation(c.firstMindId(), c.secondMindId());
            return relation == null || relation.state() != MindRelationState.CONFLICT
                    || !canWage(c.firstMindId(), hive, now) || !canWage(c.secondMindId(), hive, now);
        });
        relations.values().forEach(relation -> ensureWarCampaign(relation, hive, now));
        long phaseTicks = tuning.phaseMinutes() * 1200L;
        warCampaigns.replaceAll((key, c) -> {
            WarPhase phase = c.phase();
            long ticks = c.phaseTicks() + elapsed;
            while (phase != WarPhase.CALAMITY && ticks >= phaseTicks) {
                phase = WarPhase.values()[phase.ordinal() + 1];
                ticks -= phaseTicks;
            }
            return new WarCampaignRecord(c.firstMindId(), c.secondMindId(), phase, c.startedAt(), ticks,
                    c.firstKills(), c.secondKills());
        });
        setDirty();
    }

    public void clearWarCampaignsFor(UUID mindId) {
        if (warCampaigns.values().removeIf(c -> c.involves(mindId))) {
            setDirty();
        }
    }

    private void ensureWarCampaign(MindRelationRecord relation, HiveWorldData hive, long now) {
        if (relation != null && relation.state() == MindRelationState.CONFLICT
                && canWage(relation.firstMindId(), hive, now) && canWage(relation.secondMindId(), hive, now)) {
            warCampaigns.computeIfAbsent(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()),
                    key -> new WarCampaignRecord(relation.firstMindId(), relation.secondMindId(), WarPhase.SKIRMISH,
                            now, 0L, 0, 0));
            setDirty();
        }
    }

    /** A mind that is archived, dead, recovering or waiting to respawn wages no war. */
    private boolean canWage(UUID mindId, HiveWorldData hive, long now) {
        return !isArchived(mindId) && !hive.isPermanentlyDead(mindId) && !hive.isNativeRecoveryActive(mindId)
                && hive.getRespawnAt(mindId) <= now;
    }

    private void loadWarCampaigns(CompoundTag tag) {
        ListTag list = tag.getList("warCampaigns", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            WarCampaignRecord c = new WarCampaignRecord(e.getUUID("first"), e.getUUID("second"),
                    WarPhase.valueOf(e.getString("phase")), e.getLong("startedAt"), e.getLong("phaseTicks"),
                    e.getInt("firstKills"), e.getInt("secondKills"));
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
            e.putInt("firstKills", c.firstKills());
            e.putInt("secondKills", c.secondKills());
            list.add(e);
        }
        tag.put("warCampaigns", list);
    }
}
