/*
 * Gives mind entities a persistent mind id and finds minds by that id. ensureMindId assigns a
 * random id once, server-side, to entities that count as minds, and registers it with the hive and
 * multi-mind world data; peekMindId only reads the id. The same persistent data holds the helper
 * tag and owner id for mobs that side with a player, and affiliation checks are passed to
 * MindAffiliationManager.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindIdentityManager {
    private static final String MIND_ID_KEY = "spore_ai_mind_id";
    private static final String HELPER_TAG = "spore_helper";
    private static final String HELPER_OWNER_KEY = "spore_ai_helper_owner";

    private MindIdentityManager() {
    }

    static String sporePath(Entity entity) {
        var id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Only entity types in the spore namespace return their path; a null entity or any other
        // namespace returns null.
        return id != null && "spore".equals(id.getNamespace()) ? id.getPath() : null;
    }

    public static boolean isMindEntity(Entity entity) {
        return entity instanceof HumanoidMindEntity || "proto".equals(sporePath(entity));
    }

    public static boolean isHiveTumor(Entity entity) {
        String path = sporePath(entity);
        // A spore tumor counts only once it already carries a mind id.
        return path != null && path.contains("tumor") && peekMindId(entity) != null;
    }

    public static UUID peekMindId(Entity entity) {
        return entity.getPersistentData().hasUUID(MIND_ID_KEY) ? entity.getPersistentData().getUUID(MIND_ID_KEY) : null;
    }

    public static void setMindId(Entity entity, UUID mindId) {
        entity.getPersistentData().putUUID(MIND_ID_KEY, mindId);
        MindAffiliationManager.markLineage(entity, mindId);
    }

    public static UUID ensureMindId(Entity entity) {
        UUID existing = peekMindId(entity);
        // An existing id is returned as it is, so repeated joins never register the mind again;
        // non-minds and client-side entities get null.
        if (existing != null || !isMindEntity(entity) || !(entity.level() instanceof ServerLevel level)) {
            return existing;
        }
        UUID mindId = UUID.randomUUID();
        setMindId(entity, mindId);
        HiveWorldData.get(level).registerMind(mindId, entity);
        MultiMindWorldData.get(level).markWorldHasSeenMind();
        return mindId;
    }

    public static Entity findMindEntity(MinecraftServer server, UUID mindId) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Scans every entity in every loaded level and returns the first match, so the
                // cost grows with the entity count.
                if (isMindEntity(entity) && mindId != null && mindId.equals(peekMindId(entity))) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static UUID resolveActiveMind(ServerPlayer player) {
        // The box inflated by 128 and the 16384 (128 squared) distance check limit the search to a
        // sphere of radius 128; the nearest living mind with an id wins, and the result is null if
        // there is none.
        return player.serverLevel().getEntities(player, player.getBoundingBox().inflate(128.0D),
                        e -> e.isAlive() && isMindEntity(e) && peekMindId(e) != null && e.distanceToSqr(player) <= 16384.0D)
                .stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(player)))
                .map(MindIdentityManager::peekMindId).orElse(null);
    }

    public static void markHelper(Mob mob, ServerPlayer player) {
        mob.addTag(HELPER_TAG);
        mob.getPersistentData().putUUID(HELPER_OWNER_KEY, player.getUUID());
    }

    public static void copyHelperOwnership(Entity source, Mob target) {
        if (source.getTags().contains(HELPER_TAG)) {
            target.addTag(HELPER_TAG);
            // The owner is copied only if the source has one, so a tagged source with no owner
            // yields a tagged target with no owner.
            if (source.getPersistentData().hasUUID(HELPER_OWNER_KEY)) {
                target.getPersistentData().putUUID(HELPER_OWNER_KEY, source.getPersistentData().getUUID(HELPER_OWNER_KEY));
            }
        }
    }

    public static void clearHelperOwnership(Mob mob) {
        mob.removeTag(HELPER_TAG);
        mob.getPersistentData().remove(HELPER_OWNER_KEY);
    }

    public static boolean isHelperForMind(Mob mob, UUID mindId) {
        return mob.getTags().contains(HELPER_TAG) && MindAffiliationManager.isAffiliatedWith(mob, mindId);
    }
}
