package com.sx.sporeaimod;

import java.util.ArrayList;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-mind hive state, kept on the overworld: name, tracked core, deaths and lives, native
 * recovery, form, nutrients, cooldowns and affection per player.
 */
public final class HiveWorldData extends SavedData {
    /** Ticks between losing a core (or a mind girl) and the respawn: two minutes. */
    public static final long RESPAWN_DELAY_TICKS = 20L * 60L * 2L;
    private static final String NAME = "spore_ai_hive";
    private static final String[] MIND_NAMES = {"菌姬", "孢语", "髓音", "蔓瞳", "腐蕊", "苔心"};
    private static final SavedData.Factory<HiveWorldData> FACTORY =
            new SavedData.Factory<>(HiveWorldData::new, HiveWorldData::load, null);
    /** Read-only defaults of a mind that has no record. */
    private static final Mind NONE = new Mind();

    private final Map<UUID, Mind> minds = new LinkedHashMap<>();

    public static HiveWorldData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    private Mind peek(UUID mindId) {
        return minds.getOrDefault(mindId, NONE);
    }

    private Mind mind(UUID mindId) {
        setDirty();
        return minds.computeIfAbsent(mindId, id -> new Mind());
    }

    /** Registers a new mind with a name and the given entity as its tracked core. */
    public void registerMind(UUID mindId, Entity core) {
        Mind mind = mind(mindId);
        if (mind.name == null) {
            int index = minds.size() - 1;
            mind.name = MIND_NAMES[index % MIND_NAMES.length]
                    + (index < MIND_NAMES.length ? "" : String.valueOf(index / MIND_NAMES.length + 1));
        }
        mind.trackedCore = core.getUUID();
    }

    public Set<UUID> getKnownMindIds() {
        return new LinkedHashSet<>(minds.keySet());
    }

    public String getMindName(UUID mindId) {
        String name = peek(mindId).name;
        return name == null ? "无名心智" : name;
    }

    public boolean isTrackedProto(UUID mindId, Entity core) {
        return core != null && core.getUUID().equals(peek(mindId).trackedCore);
    }

    /** The core is tracked again after a respawn or a metamorphosis; a pending respawn is cleared. */
    public void trackCore(UUID mindId, Entity core) {
        Mind mind = mind(mindId);
        mind.trackedCore = core.getUUID();
        mind.respawnAt = 0L;
        mind.mindGirlDormant = false;
    }

    public List<UUID> getRespawnReadyMindIds(long now) {
        List<UUID> ready = new ArrayList<>();
        minds.forEach((id, mind) -> {
            if (!mind.permanentlyDead && mind.respawnAt > 0L && mind.respawnAt <= now) {
                ready.add(id);
            }
        });
        return ready;
    }

    public void beginNativeRecovery(UUID mindId, UUID coreEntityId, long gameTime, BlockPos origin) {
        Mind mind = mind(mindId);
        mind.deathCount++;
        mind.recoveryActive = true;
        mind.tumorRecovery = false;
        mind.recoveryOrigin = origin.immutable();
    }

    public void markTumorRecovery(UUID mindId) {
        if (isNativeRecoveryActive(mindId)) {
            mind(mindId).tumorRecovery = true;
        }
    }

    public void completeNativeRecovery(UUID mindId, Entity proto) {
        mind(mindId).recoveryActive = false;
        trackCore(mindId, proto);
    }

    /** Recovery ends with a life lost: no life left means permanent death, else a delayed respawn. */
    public void fallbackNativeRecovery(UUID mindId, long now) {
        Mind mind = mind(mindId);
        mind.recoveryActive = false;
        mind.permanentlyDead = --mind.lives <= 0;
        mind.respawnAt = mind.permanentlyDead ? 0L : now + RESPAWN_DELAY_TICKS;
    }

    /** A mind girl's death: she sleeps until her respawn. */
    public void markMindGirlDormant(UUID mindId, long now) {
        Mind mind = mind(mindId);
        mind.mindGirlDormant = true;
        mind.respawnAt = now + RESPAWN_DELAY_TICKS;
    }

    public int getDeathCount(UUID mindId) {
        return peek(mindId).deathCount;
    }

    public int getRemainingLives(UUID mindId) {
        return peek(mindId).lives;
    }

    public long getRespawnAt(UUID mindId) {
        return peek(mindId).respawnAt;
    }

    public long getHibernationUntil(UUID mindId) {
        return peek(mindId).respawnAt;
    }

    public boolean isNativeRecoveryActive(UUID mindId) {
        return peek(mindId).recoveryActive;
    }

    public boolean isNativeTumorRecovery(UUID mindId) {
        Mind mind = peek(mindId);
        return mind.recoveryActive && mind.tumorRecovery;
    }

    public BlockPos getNativeRecoveryOrigin(UUID mindId) {
        return peek(mindId).recoveryOrigin;
    }

    public boolean isPermanentlyDead(UUID mindId) {
        return peek(mindId).permanentlyDead;
    }

    public int getMetaState(UUID mindId) {
        return peek(mindId).metaState;
    }

    public void setMetaState(UUID mindId, int metaState) {
        mind(mindId).metaState = metaState;
    }

    public boolean isMindGirlDormant(UUID mindId) {
        return peek(mindId).mindGirlDormant;
    }

    public int getMindInfectionPoints(UUID mindId) {
        return peek(mindId).infectionPoints;
    }

    public void setMindInfectionPoints(UUID mindId, int points) {
        mind(mindId).infectionPoints = Math.max(0, points);
    }

    public boolean tryDeductMindInfectionPoints(UUID mindId, int amount) {
        int points = getMindInfectionPoints(mindId);
        if (points < amount) {
            return false;
        }
        setMindInfectionPoints(mindId, points - amount);
        return true;
    }

    public long getCalamityCooldownUntil(UUID mindId) {
        return peek(mindId).calamityCooldownUntil;
    }

    public void setCalamityCooldownUntil(UUID mindId, long until) {
        mind(mindId).calamityCooldownUntil = until;
    }

    /** Affection of a player for a mind, 0..100; 0 when none was recorded. */
    public double getAffection(UUID mindId, UUID playerId) {
        return peek(mindId).affection.getOrDefault(playerId, 0.0D);
    }

    public void setAffection(UUID mindId, UUID playerId, double value) {
        mind(mindId).affection.put(playerId, Math.max(0.0D, Math.min(100.0D, value)));
    }

    public boolean hasMindPlayerRelationship(UUID mindId, UUID playerId) {
        return peek(mindId).affection.containsKey(playerId);
    }

    private static HiveWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        HiveWorldData data = new HiveWorldData();
        ListTag list = tag.getList("minds", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            Mind mind = new Mind();
            data.minds.put(entry.getUUID("id"), mind);
            mind.name = entry.contains("name") ? entry.getString("name") : null;
            mind.trackedCore = entry.hasUUID("core") ? entry.getUUID("core") : null;
            mind.deathCount = entry.getInt("deaths");
            mind.lives = entry.getInt("lives");
            mind.permanentlyDead = entry.getBoolean("dead");
            mind.respawnAt = entry.getLong("respawnAt");
            mind.recoveryActive = entry.getBoolean("recovery");
            mind.tumorRecovery = entry.getBoolean("tumor");
            mind.recoveryOrigin = entry.contains("origin") ? BlockPos.of(entry.getLong("origin")) : null;
            mind.metaState = entry.getInt("meta");
            mind.mindGirlDormant = entry.getBoolean("dormant");
            mind.infectionPoints = entry.getInt("points");
            mind.calamityCooldownUntil = entry.getLong("cooldown");
            CompoundTag affection = entry.getCompound("affection");
            for (String player : affection.getAllKeys()) {
                mind.affection.put(UUID.fromString(player), affection.getDouble(player));
            }
        }
        data.loadPersonality(tag);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        minds.forEach((id, mind) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", id);
            if (mind.name != null) {
                entry.putString("name", mind.name);
            }
            if (mind.trackedCore != null) {
                entry.putUUID("core", mind.trackedCore);
            }
            entry.putInt("deaths", mind.deathCount);
            entry.putInt("lives", mind.lives);
            entry.putBoolean("dead", mind.permanentlyDead);
            entry.putLong("respawnAt", mind.respawnAt);
            entry.putBoolean("recovery", mind.recoveryActive);
            entry.putBoolean("tumor", mind.tumorRecovery);
            if (mind.recoveryOrigin != null) {
                entry.putLong("origin", mind.recoveryOrigin.asLong());
            }
            entry.putInt("meta", mind.metaState);
            entry.putBoolean("dormant", mind.mindGirlDormant);
            entry.putInt("points", mind.infectionPoints);
            entry.putLong("cooldown", mind.calamityCooldownUntil);
            CompoundTag affection = new CompoundTag();
            mind.affection.forEach((player, value) -> affection.putDouble(player.toString(), value));
            entry.put("affection", affection);
            list.add(entry);
        });
        tag.put("minds", list);
        savePersonality(tag);
        return tag;
    }

    private static final class Mind {
        private String name;
        private UUID trackedCore;
        private int deathCount;
        private int lives = 3;
        private boolean permanentlyDead;
        private long respawnAt;
        private boolean recoveryActive;
        private boolean tumorRecovery;
        private BlockPos recoveryOrigin;
        private int metaState;
        private boolean mindGirlDormant;
        private int infectionPoints;
        private long calamityCooldownUntil;
        private final Map<UUID, Double> affection = new LinkedHashMap<>();
    }

    // --- personality (H6) ---
    /** A mind's personality as edited on the personality screen; every accepted change has a new revision. */
    public record Personality(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                              String advancedScript, LegacyPersonalityImportState legacyState, long revision) {
        public static final Personality DEFAULT = new Personality(MindPersonalityProfile.DEFAULT, List.of(), "",
                LegacyPersonalityImportState.NOT_DECIDED, 0L);
    }

    private final Map<UUID, Personality> personalities = new LinkedHashMap<>();

    public Personality getPersonality(UUID mindId) {
        return personalities.getOrDefault(mindId, Personality.DEFAULT);
    }

    public void setPersonality(UUID mindId, Personality personality) {
        personalities.put(mindId, personality);
        setDirty();
    }

    private void loadPersonality(CompoundTag tag) {
        ListTag list = tag.getList("personalities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int[] v = entry.getIntArray("traits");
            List<MindPersonalityStyleTrait> styles = new ArrayList<>();
            ListTag styleList = entry.getList("styles", Tag.TAG_COMPOUND);
            for (int s = 0; s < styleList.size(); s++) {
                CompoundTag style = styleList.getCompound(s);
                styles.add(new MindPersonalityStyleTrait(style.getString("name"), style.getInt("strength")));
            }
            personalities.put(entry.getUUID("mind"), new Personality(new MindPersonalityProfile(v[0], v[1], v[2], v[3],
                    v[4], v[5], v[6]), styles, entry.getString("script"),
                    LegacyPersonalityImportState.values()[entry.getInt("legacy")], entry.getLong("revision")));
        }
    }

    private void savePersonality(CompoundTag tag) {
        ListTag list = new ListTag();
        personalities.forEach((id, personality) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("mind", id);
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
            list.add(entry);
        });
        tag.put("personalities", list);
    }
}
