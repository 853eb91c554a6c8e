/*
 * Tags entities with the mind they belong to and how they joined it, stored as a UUID and a source
 * name in each entity's persistent data. Lineage, infection and deployment overwrite any existing
 * owner. Linking claims only unowned entities, and clearLinkedAffiliation removes only linked
 * affiliations.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindAffiliationManager {
    private static final String MIND_KEY = "spore_ai_affiliated_mind";
    private static final String SOURCE_KEY = "spore_ai_affiliation_source";

    public enum AffiliationSource {
        LINEAGE, LINKED, INFECTED, DEPLOYED
    }

    private MindAffiliationManager() {
    }

    public static UUID getAffiliatedMindId(Entity entity) {
        return entity != null && entity.getPersistentData().hasUUID(MIND_KEY)
                ? entity.getPersistentData().getUUID(MIND_KEY) : null;
    }

    public static AffiliationSource getAffiliationSource(Entity entity) {
        return getAffiliatedMindId(entity) == null ? null
                : AffiliationSource.valueOf(entity.getPersistentData().getString(SOURCE_KEY));
    }

    public static void markAffiliated(Entity entity, UUID mindId, AffiliationSource source) {
        entity.getPersistentData().putUUID(MIND_KEY, mindId);
        entity.getPersistentData().putString(SOURCE_KEY, source.name());
    }

    public static void markLineage(Entity entity, UUID mindId) {
        markAffiliated(entity, mindId, AffiliationSource.LINEAGE);
    }

    public static void markInfected(Entity entity, UUID mindId) {
        markAffiliated(entity, mindId, AffiliationSource.INFECTED);
    }

    public static void markDeployed(Entity entity, UUID mindId) {
        markAffiliated(entity, mindId, AffiliationSource.DEPLOYED);
    }

    public static void markLinkedIfUnowned(Entity entity, UUID mindId) {
        if (getAffiliatedMindId(entity) == null) {
            markAffiliated(entity, mindId, AffiliationSource.LINKED);
        }
    }

    public static void copyAffiliation(Entity source, Entity target) {
        if (getAffiliatedMindId(source) != null) {
            // Copies both the id and the source, so a copied LINKED entity can still be cleared by
            // clearLinkedAffiliation.
            markAffiliated(target, getAffiliatedMindId(source), getAffiliationSource(source));
        }
    }

    public static void clearLinkedAffiliation(Entity entity, boolean clearHelper) {
        if (getAffiliationSource(entity) == AffiliationSource.LINKED) {
            clearAffiliation(entity);
            // Helper ownership is cleared only for mobs, and only when the caller asks for it.
            if (clearHelper && entity instanceof Mob mob) {
                MindIdentityManager.clearHelperOwnership(mob);
            }
        }
    }

    public static void clearAffiliation(Entity entity) {
        entity.getPersistentData().remove(MIND_KEY);
        entity.getPersistentData().remove(SOURCE_KEY);
    }

    public static boolean isAffiliatedWith(Entity entity, UUID mindId) {
        // A null mindId never matches, even for an unaffiliated entity whose id is also null.
        return mindId != null && mindId.equals(getAffiliatedMindId(entity));
    }
}
