package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Mind identity, kept in the entity's persistent data, and helper ownership of summoned units.
 */
public final class MindIdentityManager {
    private static final String MIND_ID_KEY = "spore_ai_mind_id";
    private static final String HELPER_TAG = "spore_helper";
    private static final String HELPER_OWNER_KEY = "spore_ai_helper_owner";
    private static final double ACTIVE_MIND_RANGE = 128.0D;

    private MindIdentityManager() {
    }

    /** The path of a {@code spore:} entity's type id, else null. */
    static String sporePath(Entity entity) {
        ResourceLocation id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore".equals(id.getNamespace()) ? id.getPath() : null;
    }

    /** A mind lives in a Spore proto or in a mind girl. */
    public static boolean isMindEntity(Entity entity) {
        return entity instanceof HumanoidMindEntity || "proto".equals(sporePath(entity));
    }

    public static boolean isHiveTumor(Entity entity) {
        String path = sporePath(entity);
        return path != null && path.contains("tumor") && peekMindId(entity) != null;
    }

    public static UUID peekMindId(Entity entity) {
        if (entity == null || !entity.getPersistentData().hasUUID(MIND_ID_KEY)) {
            return null;
        }
        return entity.getPersistentData().getUUID(MIND_ID_KEY);
    }

    /** Gives the entity the mind's identity and affiliates it with that mind. */
    public static void setMindId(Entity entity, UUID mindId) {
        entity.getPersistentData().putUUID(MIND_ID_KEY, mindId);
        MindAffiliationManager.markLineage(entity, mindId);
    }

    /**
     * The entity's mind id; a mind entity without one becomes a new mind, named and tracked with
     * this entity as its core.
     */
    public static UUID ensureMindId(Entity entity) {
        UUID existing = peekMindId(entity);
        if (existing != null || !isMindEntity(entity) || !(entity.level() instanceof ServerLevel level)) {
            return existing;
        }
        UUID mindId = UUID.randomUUID();
        setMindId(entity, mindId);
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        hive.registerMind(mindId, entity);
        MultiMindWorldData.get(level.getServer().overworld()).markWorldHasSeenMind();
        System.out.println("[Spore AI] 新的心智苏醒：" + hive.getMindName(mindId) + "（" + mindId + "）");
        return mindId;
    }

    /** The mind entity of that id in any level, a core dying in its death event included, or null. */
    public static Entity findMindEntity(MinecraftServer server, UUID mindId) {
        if (mindId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!entity.isRemoved() && isMindEntity(entity) && mindId.equals(peekMindId(entity))) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** The mind of the nearest living mind entity within 128 blocks of the player, or null. */
    public static UUID resolveActiveMind(ServerPlayer player) {
        UUID best = null;
        double bestDistance = ACTIVE_MIND_RANGE * ACTIVE_MIND_RANGE;
        for (Entity entity : player.serverLevel().getEntities(player,
                player.getBoundingBox().inflate(ACTIVE_MIND_RANGE),
                candidate -> candidate.isAlive() && isMindEntity(candidate) && peekMindId(candidate) != null)) {
            double distance = entity.distanceToSqr(player);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = peekMindId(entity);
            }
        }
        return best;
    }

    /** A unit summoned for a player: tagged as a helper and owned by the player. */
    public static void markHelper(Mob mob, ServerPlayer player) {
        mob.addTag(HELPER_TAG);
        mob.getPersistentData().putUUID(HELPER_OWNER_KEY, player.getUUID());
    }

    public static void copyHelperOwnership(Entity source, Mob target) {
        if (source.getTags().contains(HELPER_TAG)) {
            target.addTag(HELPER_TAG);
            if (source.getPersistentData().hasUUID(HELPER_OWNER_KEY)) {
                target.getPersistentData().putUUID(HELPER_OWNER_KEY, source.getPersistentData().getUUID(HELPER_OWNER_KEY));
            }
        }
    }

    public static void clearHelperOwnership(Mob mob) {
        mob.removeTag(HELPER_TAG);
        mob.getPersistentData().remove(HELPER_OWNER_KEY);
    }

    /** A helper serves the mind it is affiliated with. */
    public static boolean isHelperForMind(Mob mob, UUID mindId) {
        return mob.getTags().contains(HELPER_TAG) && MindAffiliationManager.isAffiliatedWith(mob, mindId);
    }
}
