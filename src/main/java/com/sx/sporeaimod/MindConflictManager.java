/*
 * Server-side event handlers that stop mind-affiliated mobs from fighting their own mind and allow
 * or block cross-mind targeting and damage based on the stored relation between the two minds.
 * Cross-mind hits, kills and player kills become relation events on the overworld's
 * MultiMindWorldData. When a spore mob goes after a player, any mind whose affection for that
 * player meets the threshold either cancels the attack, if it is the attacker's own mind, or sends
 * its nearby helpers and humanoid body after the attacker, with short-lived defense permits that
 * let those defenders pass the relation check. A periodic server tick advances relations and war
 * campaigns, scans territory, settles jealousy, drops targets the rules no longer allow and queues
 * relation dialogue for a player tied to each mind. All static maps live only in memory: they are
 * cleared on server start, and the observed relation states are reseeded from saved data.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictManager {

    /**
     * 20 ticks per second times 12, so 240 ticks. This is the minimum gap between protection lines
     * for one player, protector and aggressor triple.
     */
    private static final long DIALOGUE_COOLDOWN_TICKS = 20L * 12L;
    /**
     * 1200 ticks, one minute. This is the minimum gap between serious-event dialogues for one mind
     * pair. Transition dialogues skip this check but still update the timestamp it reads.
     */
    private static final long RELATION_DIALOGUE_COOLDOWN_TICKS = 20L * 60L;
    /**
     * 300 ticks. A defense permit lasts this long from the moment it is granted or renewed.
     */
    private static final long DEFENSE_PERMIT_TICKS = 20L * 15L;

    /**
     * Game tick of the last protection line sent, keyed by player, protector mind and aggressor
     * mind.
     */
    private static final Map<ConflictKey, Long> LAST_DIALOGUE = new HashMap<>();
    /**
     * Expiry tick for each defender and aggressor entity pair. Expired entries are removed lazily
     * in hasSpecificDefensePermit and in bulk on every relation tick by pruneDefensePermits.
     */
    private static final Map<DefensePermitKey, Long> DEFENSE_PERMITS = new HashMap<>();
    /**
     * Last relation state seen for each pair key. observeRelationChanges compares stored records
     * against it to find transitions. A missing key counts as NEUTRAL.
     */
    private static final Map<String, MindRelationState> OBSERVED_RELATION_STATES = new HashMap<>();
    /**
     * Game tick of the last relation dialogue for each pair key. Both transition and serious-event
     * dialogues write it, but only serious events read it.
     */
    private static final Map<String, Long> LAST_RELATION_DIALOGUE = new HashMap<>();
    /**
     * Relation state most recently announced for each pair key, so the same target state is not
     * announced twice in a row.
     */
    private static final Map<String, MindRelationState> LAST_EMITTED_RELATION_STATE = new HashMap<>();

    private MindConflictManager() {
    }

    /**
     * Returns NEUTRAL for a null argument, for a mind paired with itself, or when no record
     * exists. The lookup always goes to the overworld's data whatever level is passed, so a pair
     * has the same state in every dimension.
     */
    public static MindRelationState relationState(ServerLevel level, UUID first, UUID second) {
        if (level == null || first == null || second == null || first.equals(second)) {
            return MindRelationState.NEUTRAL;
        }
        MindRelationRecord relation = MultiMindWorldData.get(level.getServer().overworld()).getRelation(first, second);
        return relation == null ? MindRelationState.NEUTRAL : relation.state();
    }

    /**
     * Only CONFLICT counts here. HOSTILE, UNEASY and TRUCE all return false.
     */
    public static boolean isInConflict(ServerLevel level, UUID first, UUID second) {
        return relationState(level, first, second) == MindRelationState.CONFLICT;
    }

    /**
     * The static maps outlive one server run inside the same JVM, so everything is wiped first.
     * Otherwise permits, cooldowns and observed states from a previous world would leak into the
     * new one.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        LAST_DIALOGUE.clear();
        DEFENSE_PERMITS.clear();
        OBSERVED_RELATION_STATES.clear();
        LAST_RELATION_DIALOGUE.clear();
        LAST_EMITTED_RELATION_STATE.clear();
        WarDeploymentScheduler.clearAll();
        MindAttentionTracker.global().clearAll();
        MindRelationChatListener.clearServer(server);
        MindRelationContextCache.clearAll();
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        // Seeding observed states from saved records means the first relation tick sees no change
        // for relations that already existed. Without this, every stored non-neutral relation
        // would be announced again as a fresh transition.
        for (MindRelationRecord relation : state.getAllRelations()) {
            String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
            if (!key.isBlank()) {
                OBSERVED_RELATION_STATES.put(key, relation.state());
            }
        }
        // Fills the context cache for every mind that appears in any relation, using overworld
        // game time.
        rebuildRelationContextCache(server, state, server.overworld().getGameTime());
    }

    /**
     * Runs at LOW priority, so it sees the result of earlier handlers. When the relation rules
     * allow the attack, it can also clear a cancel set by them.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob attacker) || event.getNewAboutToBeSetTarget() == null) {
            return;
        }
        LivingEntity target = event.getNewAboutToBeSetTarget();
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (attackerMind != null && targetMind != null) {
            // Two units of the same mind may never target each other, whatever the relation data
            // says.
            if (attackerMind.equals(targetMind)) {
                event.setCanceled(true);
                return;
            }
            if (!(attacker.level() instanceof ServerLevel level)) {
                return;
            }
            MindRelationState state = relationState(level, attackerMind, targetMind);
            MindConflictTuning tuning = MindConflictTuning.fromConfig();
            // Border defense applies only when the state is HOSTILE, the config flag is on, and
            // the target is inside the attacker mind's core defense radius.
            boolean borderDefense = state == MindRelationState.HOSTILE
                    && tuning.hostileBorderDefense()
                    && MindTerritoryTracker.isInsideCoreDefense(level, attackerMind, target, tuning.coreRadius());
            // A permit matches only this exact attacker and target entity pair, as granted by
            // orderDefenders.
            boolean defensePermit = hasSpecificDefensePermit(attacker, target, level.getGameTime());
            boolean allowed = MindConflictRules.canAttack(attackerMind, targetMind, state, borderDefense)
                    || defensePermit;
            // If the attack is not allowed and the attacker is neither a spore nor a humanoid mind
            // body, the event is left as it was.
            if (allowed) {
                event.setCanceled(false);
            } else if (HiveBrain.isSporeEntity(attacker) || attacker instanceof HumanoidMindEntity) {
                // Mind-affiliated units may not pick a cross-mind target the relation rules forbid.
                event.setCanceled(true);
            }
            return;
        }
        // Reached when at least one side has no mind. Only spore mobs turning on a player are
        // handled from here.
        if (!HiveBrain.isSporeEntity(attacker) || !(target instanceof ServerPlayer player)) {
            return;
        }
        // A spore with no affiliated mind has no protector rules to apply.
        if (attackerMind == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // Each target change toward this player is checked again, so whether the attack is vetoed
        // follows current affection, dormancy and hibernation.
        if (isProtectiveMind(player, attackerMind, data)) {
            // The attacker's own mind protects this player, so her units may not target them.
            event.setCanceled(true);
        } else {
            // Runs on every new target choice at a player, so several protector minds can answer a
            // single spore at once.
            engageProtectiveMinds(player, attacker, attackerMind, data);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Entity sourceEntity = event.getSource().getEntity();
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(sourceEntity);
        if (targetMind != null && sourceMind != null) {
            // Friendly damage is dropped. If the source mob was aiming at this same target, its
            // target is cleared so it stops attacking an ally.
            if (targetMind.equals(sourceMind)) {
                event.setCanceled(true);
                if (sourceEntity instanceof Mob sourceMob && sourceMob.getTarget() == target) {
                    sourceMob.setTarget(null);
                }
                return;
            }
            if (target.level() instanceof ServerLevel level) {
                // Notified before the relation event is applied.
                MindRelationPositionAchievementManager.onCrossMindDamage(
                        level,
                        sourceEntity,
                        target,
                        sourceMind,
                        targetMind
                );
                MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
                // The order matters: a humanoid body is always MIND_GIRL_ATTACK, then the mind's
                // own core entity is CORE_ATTACK, and anything else is UNIT_ATTACK.
                MindRelationEvent.Type attackType = classifyAttackEvent(target, targetMind);
                MindRelationEvent relationEvent = new MindRelationEvent(
                        attackType,
                        sourceMind,
                        targetMind,
                        null,
                        level.getGameTime()
                );
                MindConflictTuning conflictTuning = MindConflictTuning.fromConfig();
                // Returns whether the stored relation changed. Only a changed relation together
                // with a serious type leads to context refresh and dialogue.
                boolean changed = multi.applyRelationEvent(relationEvent, conflictTuning);
                if (conflictTuning.enabled()) {
                    // War campaigns are scored whether or not the relation itself changed.
                    multi.applyWarCampaignEvent(relationEvent, WarTuning.fromConfig(),
                            HiveWorldData.get(level.getServer().overworld()));
                }
                if (changed && isSeriousRelationEvent(attackType)) {
                    handleSeriousRelationEvent(level.getServer(), multi, sourceMind, targetMind, attackType, level.getGameTime());
                }
                // A spore hitting a humanoid mind body gets its damage rescaled, even though the
                // relation bookkeeping above has already run.
                if (target instanceof HumanoidMindEntity
                        && sourceEntity != null
                        && HiveBrain.isSporeEntity(sourceEntity)) {
                    // Uses the config value when the config entry exists, otherwise 0.4.
                    double multiplier = MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER != null
                            ? MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get()
                            : 0.4D;
                    float scaled = MindGirlDamageRules.scaleNormalDamage(
                            event.getAmount(),
                            sourceMind,
                            targetMind,
                            true,
                            multiplier
                    );
                    // A scaled amount of zero or less cancels the hit outright and skips the
                    // advancement below.
                    if (scaled <= 0.0F) {
                        event.setCanceled(true);
                        return;
                    }
                    // Clears any earlier cancel so the scaled amount is actually applied.
                    event.setCanceled(false);
                    event.setAmount(scaled);
                }
                // Reached for each cross-mind hit in a server level unless the scaled damage
                // dropped to zero.
                grantConflictAdvancement(level, targetMind, sourceMind);
            }
        }
        // The player-protection part runs for every incoming damage event, including ones that
        // went through the cross-mind branch above.
        if (!(target instanceof ServerPlayer player)) {
            return;
        }
        if (!(sourceEntity instanceof Mob attacker) || !HiveBrain.isSporeEntity(attacker)) {
            return;
        }
        UUID aggressorMindId = MindAffiliationManager.getAffiliatedMindId(attacker);
        if (aggressorMindId == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // Follows the same rule as target selection, but the veto also clears the attacker's
        // target so it does not keep attacking.
        if (isProtectiveMind(player, aggressorMindId, data)) {
            // The attacker's own mind protects this player: drop the hit and the aggro.
            event.setCanceled(true);
            attacker.setTarget(null);
        } else {
            engageProtectiveMinds(player, attacker, aggressorMindId, data);
        }
    }

    /**
     * LOWEST priority makes this run after all other handlers for the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        Entity sourceEntity = event.getSource().getEntity();
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(sourceEntity);
        // Player siding is checked before the mind-pair test, because a player source usually has
        // no affiliated mind and would return early below.
        if (sourceEntity instanceof ServerPlayer player
                && targetMind != null
                && target.level() instanceof ServerLevel level) {
            applyPlayerSidingIfRelevant(player, targetMind, level);
        }
        // A kill needs two different minds. Same-mind kills and kills without a mind on both sides
        // change no relation.
        if (targetMind == null || sourceMind == null || targetMind.equals(sourceMind)) {
            return;
        }
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }
        // Killing the mind's own core entity counts as CORE_DESTROYED. Every other cross-mind kill
        // counts as UNIT_KILL.
        MindRelationEvent.Type type = isCoreMindEntity(target, targetMind)
                ? MindRelationEvent.Type.CORE_DESTROYED
                : MindRelationEvent.Type.UNIT_KILL;
        MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
        MindRelationEvent relationEvent = new MindRelationEvent(
                type,
                sourceMind,
                targetMind,
                null,
                level.getGameTime()
        );
        MindConflictTuning conflictTuning = MindConflictTuning.fromConfig();
        boolean changed = multi.applyRelationEvent(relationEvent, conflictTuning);
        boolean campaignChanged = false;
        if (conflictTuning.enabled()) {
            // War campaigns are scored whether or not the relation itself changed.
            campaignChanged = multi.applyWarCampaignEvent(relationEvent, WarTuning.fromConfig(),
                    HiveWorldData.get(level.getServer().overworld()));
        }
        // The war achievement hook fires only for unit kills that actually changed a campaign.
        if (campaignChanged && type == MindRelationEvent.Type.UNIT_KILL) {
            MindWarAchievementManager.onWarCampaignUnitKillCommitted(
                    level,
                    multi,
                    sourceMind,
                    targetMind,
                    level.getGameTime()
            );
        }
        if (changed && isSeriousRelationEvent(type)) {
            handleSeriousRelationEvent(level.getServer(), multi, sourceMind, targetMind, type, level.getGameTime());
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        int serverTick = server.getTickCount();
        // Relation work runs every 40 ticks (2 s) and territory work every 100 ticks (5 s). For
        // example, tick 120 is a relation tick only, tick 100 is a territory tick only, and tick
        // 200 is both.
        boolean relationTick = serverTick % 40 == 0;
        boolean territoryTick = serverTick % 100 == 0;
        if (!relationTick && !territoryTick) {
            return;
        }

        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        // With conflict disabled, each relation tick drops all permits and clears every cross-mind
        // target held by spores and humanoid bodies, so fights end without waiting for expiry.
        if (!tuning.enabled()) {
            if (relationTick) {
                DEFENSE_PERMITS.clear();
                clearRelationDrivenCombat(server);
            }
            return;
        }

        if (territoryTick) {
            MindTerritoryTracker.scan(server, tuning, now);
        }
        if (!relationTick) {
            return;
        }

        // Expired permits are removed first, so the target checks below see only live permits.
        pruneDefensePermits(now);
        // The 40L is the number of ticks since the last relation tick, matching the modulus above.
        state.tickRelations(tuning, now, 40L);
        state.tickWarCampaigns(HiveWorldData.get(server.overworld()), WarTuning.fromConfig(), now, 40L);
        MindWarAchievementManager.reconcileCurrentCampaigns(server.overworld(), state);
        WarDeploymentScheduler.tick(server, state, now);
        // 1200 is a multiple of 40, so this runs on a relation tick once a minute.
        if (serverTick % 1200 == 0) {
            settlePlayerAttention(server, state, tuning, now);
        }
        // Runs after tickRelations, so state changes made by decay this tick are announced in the
        // same pass.
        observeRelationChanges(server, state, tuning, now);
        sanitizeCrossMindTargets(server, tuning, now);

        // For each live humanoid body of a non-archived mind, spores within 64 blocks that may
        // attack her take her as target when they are idle, their target is dead, or they are
        // aiming at their own mind's entity. She then targets the nearest such spore if she is
        // idle.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof HumanoidMindEntity mindGirl) || !mindGirl.isAlive()) {
                    continue;
                }
                // Called for its return value and may assign an id. A null result skips this body.
                UUID girlMind = MindIdentityManager.ensureMindId(mindGirl);
                if (girlMind == null || state.isArchived(girlMind)) {
                    continue;
                }
                AABB area = mindGirl.getBoundingBox().inflate(64.0D);
                Mob nearestHostile = null;
                double best = Double.MAX_VALUE;
                for (Mob spore : level.getEntitiesOfClass(Mob.class, area, HiveBrain::isSporeEntity)) {
                    if (!spore.isAlive() || spore == mindGirl) {
                        continue;
                    }
                    UUID sporeMind = MindAffiliationManager.getAffiliatedMindId(spore);
                    MindRelationState relationState = relationState(level, sporeMind, girlMind);
                    // Border defense is passed as false here, so only the plain relation state can
                    // let a spore pick her.
                    if (!MindConflictRules.canAttack(sporeMind, girlMind, relationState, false)) {
                        continue;
                    }
                    if (spore.getTarget() == null || !spore.getTarget().isAlive()
                            || MindAffiliationManager.isAffiliatedWith(spore.getTarget(), sporeMind)) {
                        spore.setTarget(mindGirl);
                    }
                    // Squared distance is enough for choosing the nearest spore and avoids a
                    // square root.
                    double d = spore.distanceToSqr(mindGirl);
                    if (d < best) {
                        best = d;
                        nearestHostile = spore;
                    }
                }
                if (nearestHostile != null && (mindGirl.getTarget() == null || !mindGirl.getTarget().isAlive())) {
                    mindGirl.setTarget(nearestHostile);
                }
            }
        }
    }

    private static void observeRelationChanges(
            MinecraftServer server,
            MultiMindWorldData state,
            MindConflictTuning tuning,
            long now
    ) {
        // Collects the keys of every current relation so entries for removed relations can be
        // pruned afterwards.
        Set<String> present = new HashSet<>();
        for (MindRelationRecord relation : state.getAllRelations()) {
            String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
            if (key.isBlank()) {
                continue;
            }
            present.add(key);
            // The NEUTRAL default means a newly created relation that is still neutral produces no
            // transition.
            MindRelationState previous = OBSERVED_RELATION_STATES.getOrDefault(key, MindRelationState.NEUTRAL);
            MindRelationState current = relation.state();
            if (previous == current) {
                continue;
            }
            // The new state is stored before dispatch, so each transition is handled once even if
            // dialogue is disabled.
            OBSERVED_RELATION_STATES.put(key, current);
            // Context for both minds is rebuilt on any state change, independent of the dialogue
            // setting.
            refreshRelationContext(server, state, relation.firstMindId(), now);
            refreshRelationContext(server, state, relation.secondMindId(), now);
            MindRelationDialogueDispatchRules.Decision dispatch =
                    MindRelationDialogueDispatchRules.decisionFor(relation, previous, current);
            if (tuning.dialogueEnabled()) {
                // BOTH sends to each side, TARGET_ONLY sends to one mind, and any other audience
                // produces no dialogue.
                switch (dispatch.audience()) {
                    case BOTH -> emitRelationDialogue(server, state, relation, previous, current,
                            null, now, true);
                    case TARGET_ONLY -> emitRelationDialogue(server, state, relation, previous, current,
                            null, now, true, dispatch.targetOnlyMindId());
                    default -> {
                    }
                }
            }
        }
        // All three per-pair maps are pruned to relations that still exist, so they cannot grow
        // past the stored relation set.
        OBSERVED_RELATION_STATES.keySet().removeIf(key -> !present.contains(key));
        LAST_RELATION_DIALOGUE.keySet().removeIf(key -> !present.contains(key));
        LAST_EMITTED_RELATION_STATE.keySet().removeIf(key -> !present.contains(key));
    }

    /**
     * Only attacks on a humanoid body or a core, and core destruction, count as serious. Unit
     * attacks, unit kills and player siding do not.
     */
    private static boolean isSeriousRelationEvent(MindRelationEvent.Type type) {
        return type == MindRelationEvent.Type.MIND_GIRL_ATTACK
                || type == MindRelationEvent.Type.CORE_ATTACK
                || type == MindRelationEvent.Type.CORE_DESTROYED;
    }

    /**
     * Context is refreshed even when dialogue is off. The dialogue passes the current state as
     * both previous and current with transition false, so it goes through the one-minute cooldown
     * and not the once-per-state rule.
     */
    private static void handleSeriousRelationEvent(
            MinecraftServer server,
            MultiMindWorldData state,
            UUID sourceMind,
            UUID targetMind,
            MindRelationEvent.Type type,
            long now
    ) {
        if (server == null || state == null || sourceMind == null || targetMind == null || type == null) {
            return;
        }
        refreshRelationContext(server, state, sourceMind, now);
        refreshRelationContext(server, state, targetMind, now);
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled() || !tuning.dialogueEnabled()) {
            return;
        }
        MindRelationRecord relation = state.getRelation(sourceMind, targetMind);
        if (relation == null) {
            return;
        }
        emitRelationDialogue(server, state, relation,
                relation.state(), relation.state(), type, now, false);
    }

    /**
     * A set removes duplicates, so each mind is rebuilt once however many relations it has.
     */
    private static void rebuildRelationContextCache(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) {
            return;
        }
        Set<UUID> mindIds = new HashSet<>();
        for (MindRelationRecord relation : state.getAllRelations()) {
            mindIds.add(relation.firstMindId());
            mindIds.add(relation.secondMindId());
        }
        for (UUID mindId : mindIds) {
            refreshRelationContext(server, state, mindId, now);
        }
    }

    /**
     * Builds the relation facts text for one mind from its relations, archived minds and names,
     * then stores it in the cache.
     */
    private static void refreshRelationContext(
            MinecraftServer server,
            MultiMindWorldData state,
            UUID mindId,
            long now
    ) {
        if (server == null || state == null || mindId == null) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        String facts = MindRelationContextBuilder.build(
                mindId,
                state.getRelationsFor(mindId),
                state.getArchivedMindIds(),
                hive::getMindName,
                now
        );
        MindRelationContextCache.put(mindId, facts);
    }

    /**
     * Overload that addresses both minds of the pair.
     */
    private static void emitRelationDialogue(
            MinecraftServer server,
            MultiMindWorldData state,
            MindRelationRecord relation,
            MindRelationState previous,
            MindRelationState current,
            MindRelationEvent.Type seriousType,
            long now,
            boolean transition
    ) {
        emitRelationDialogue(server, state, relation, previous, current, seriousType, now, transition, null);
    }

    private static void emitRelationDialogue(
            MinecraftServer server,
            MultiMindWorldData state,
            MindRelationRecord relation,
            MindRelationState previous,
            MindRelationState current,
            MindRelationEvent.Type seriousType,
            long now,
            boolean transition,
            UUID targetOnlyMindId
    ) {
        if (server == null || state == null || relation == null) {
            return;
        }
        String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
        if (key.isBlank()) {
            return;
        }
        // In transition mode, the announcement is skipped if the same state was already announced.
        // For example, NEUTRAL to UNEASY is announced, and a later move back to NEUTRAL is
        // announced because it differs.
        if (transition) {
            if (LAST_EMITTED_RELATION_STATE.get(key) == current) {
                // Each new relation state is announced at most once per pair.
                return;
            }
        } else {
            // The default of Long.MIN_VALUE / 4 makes now minus last huge but still positive, so a
            // pair with no history passes. Plain Long.MIN_VALUE would overflow and turn negative.
            long last = LAST_RELATION_DIALOGUE.getOrDefault(key, Long.MIN_VALUE / 4L);
            if (now - last < RELATION_DIALOGUE_COOLDOWN_TICKS) {
                return;
            }
        }
        // Both maps are stamped before any dialogue is queued, so a send that fails later still
        // counts for cooldown and dedup.
        LAST_RELATION_DIALOGUE.put(key, now);
        LAST_EMITTED_RELATION_STATE.put(key, current);
        if (targetOnlyMindId != null) {
            UUID opponentMindId;
            // The opponent is the other side of the pair. A mind that is on neither side gets
            // nothing.
            if (targetOnlyMindId.equals(relation.firstMindId())) {
                opponentMindId = relation.secondMindId();
            } else if (targetOnlyMindId.equals(relation.secondMindId())) {
                opponentMindId = relation.firstMindId();
            } else {
                return;
            }
            enqueueRelationDialogueForMind(
                    server,
                    state,
                    targetOnlyMindId,
                    opponentMindId,
                    previous,
                    current,
                    seriousType,
                    now
            );
            return;
        }

        enqueueRelationDialogueForMind(
                server,
                state,
                relation.firstMindId(),
                relation.secondMindId(),
                previous,
                current,
                seriousType,
                now
        );
        enqueueRelationDialogueForMind(
                server,
                state,
                relation.secondMindId(),
                relation.firstMindId(),
                previous,
                current,
                seriousType,
                now
        );
    }

    /**
     * Does nothing if either mind is archived. Sends to the mind's favored player, otherwise to
     * the first online player whose active mind is this one. With no such player, the dialogue is
     * dropped.
     */
    private static void enqueueRelationDialogueForMind(
            MinecraftServer server,
            MultiMindWorldData state,
            UUID mindId,
            UUID opponentMindId,
            MindRelationState previous,
            MindRelationState current,
            MindRelationEvent.Type seriousType,
            long now
    ) {
        if (state.isArchived(mindId) || state.isArchived(opponentMindId)) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        ServerPlayer player = HivemindAIController.getFavoredPlayer(server.overworld(), mindId);
        if (player == null) {
            for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
                if (mindId.equals(MindIdentityManager.resolveActiveMind(candidate))) {
                    player = candidate;
                    break;
                }
            }
        }
        if (player == null) {
            return;
        }
        String opponentName = hive.getMindName(opponentMindId);
        String fact;
        // A serious event gets a directional fact. A plain transition gets a sentence naming the
        // old and new state labels.
        if (seriousType != null) {
            fact = seriousEventFact(seriousType, mindId, opponentMindId, opponentName,
                    state.getRelation(mindId, opponentMindId));
        } else {
            fact = "你与 " + opponentName + " 的关系阶段刚刚由 "
                    + stateLabel(previous) + " 变为 " + stateLabel(current) + "。";
        }
        // Built fresh at send time, not read from the cache, so it includes the change that
        // triggered this dialogue.
        String context = MindRelationContextBuilder.build(
                mindId,
                state.getRelationsFor(mindId),
                state.getArchivedMindIds(),
                hive::getMindName,
                now
        );
        // Combines a headed fact, an optional block of server relation facts when the context is
        // not blank, and a closing instruction to answer only from confirmed facts without
        // inventing wars, truces, attacks or outcomes.
        String description = "【重要关系事实】" + fact
                + (context.isBlank() ? "" : "\n服务器关系事实：\n" + context)
                + "\n请只根据这些服务器已确认事实自然回应；不得虚构尚未发生的战争、停战、攻击或胜负。";
        HivemindAIController.enqueueMindRelationEvent(player, mindId, description);
    }

    private static String seriousEventFact(
            MindRelationEvent.Type type,
            UUID subjectMind,
            UUID opponentMind,
            String opponentName,
            MindRelationRecord relation
    ) {
        // The direction comes from the most recent major event's source mind. With no relation or
        // no major events, the subject is treated as the victim.
        boolean subjectWasSource = relation != null && !relation.majorEvents().isEmpty()
                && subjectMind.equals(relation.majorEvents().get(relation.majorEvents().size() - 1).sourceMindId());
        return switch (type) {
            case MIND_GIRL_ATTACK -> subjectWasSource
                    ? "你刚刚直接袭击了 " + opponentName + " 的心智本体。"
                    : opponentName + " 刚刚直接袭击了你的心智本体。";
            case CORE_ATTACK -> subjectWasSource
                    ? "你刚刚攻击了 " + opponentName + " 的核心。"
                    : opponentName + " 刚刚攻击了你的核心。";
            case CORE_DESTROYED -> subjectWasSource
                    ? "你刚刚摧毁了 " + opponentName + " 的核心。"
                    : opponentName + " 刚刚摧毁了你的核心。";
            // Other event types get a generic serious-conflict sentence without direction.
            default -> "你与 " + opponentName + " 之间刚刚发生了一次严重冲突事件。";
        };
    }

    /**
     * Maps each of the five states to a display label, with a separate label for null.
     */
    private static String stateLabel(MindRelationState state) {
        if (state == null) {
            return "未知";
        }
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌视";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    private static MindRelationEvent.Type classifyAttackEvent(LivingEntity target, UUID targetMind) {
        if (target instanceof HumanoidMindEntity) {
            return MindRelationEvent.Type.MIND_GIRL_ATTACK;
        }
        if (isCoreMindEntity(target, targetMind)) {
            return MindRelationEvent.Type.CORE_ATTACK;
        }
        return MindRelationEvent.Type.UNIT_ATTACK;
    }

    /**
     * True only for a non-humanoid mind entity that is the same object findMindEntity returns for
     * that mind, so other mind entities affiliated with the mind do not count as its core.
     */
    private static boolean isCoreMindEntity(LivingEntity target, UUID targetMind) {
        if (target == null || targetMind == null || target instanceof HumanoidMindEntity) {
            return false;
        }
        if (!MindIdentityManager.isMindEntity(target)) {
            return false;
        }
        if (target.level() instanceof ServerLevel level) {
            return MindIdentityManager.findMindEntity(level.getServer(), targetMind) == target;
        }
        return false;
    }

    /**
     * A player killing a unit counts as siding only when the player's active mind is different
     * from the victim's mind and is HOSTILE or in CONFLICT with it. The event's source is the
     * player's mind, not the player.
     */
    private static void applyPlayerSidingIfRelevant(ServerPlayer player, UUID targetMind, ServerLevel level) {
        if (player == null || targetMind == null || level == null) {
            return;
        }
        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        if (activeMind == null || activeMind.equals(targetMind)) {
            return;
        }
        MindRelationState state = relationState(level, activeMind, targetMind);
        if (state != MindRelationState.HOSTILE && state != MindRelationState.CONFLICT) {
            return;
        }
        boolean changed = MultiMindWorldData.get(level.getServer().overworld()).applyRelationEvent(
                new MindRelationEvent(
                        MindRelationEvent.Type.PLAYER_SIDED,
                        activeMind,
                        targetMind,
                        player.getUUID(),
                        level.getGameTime()
                ),
                MindConflictTuning.fromConfig()
        );
        // The achievement record is written only when the siding event actually changed the
        // relation.
        if (changed) {
            MindAchievementWorldData.get(level.getServer().overworld())
                    .recordPlayerSided(player.getUUID(), activeMind, targetMind, level.getGameTime());
        }
    }

    /**
     * Every known mind other than the aggressor that currently protects the player gets a chance
     * to respond. A mind that engages no defenders records no attention, grants no advancement and
     * sends no dialogue.
     */
    private static void engageProtectiveMinds(
            ServerPlayer player,
            LivingEntity attacker,
            UUID aggressorMindId,
            HiveWorldData data
    ) {
        if (player == null || attacker == null || aggressorMindId == null || data == null) {
            return;
        }
        for (UUID protectorMindId : data.getKnownMindIds()) {
            if (protectorMindId == null
                    || protectorMindId.equals(aggressorMindId)
                    || !isProtectiveMind(player, protectorMindId, data)) {
                continue;
            }
            int defenders = orderDefenders(player, protectorMindId, attacker);
            if (defenders <= 0) {
                continue;
            }
            MindAttentionTracker.global().record(
                    player.getUUID(),
                    protectorMindId,
                    MindAttentionTracker.AttentionKind.PROTECTED,
                    player.serverLevel().getGameTime()
            );
            HivemindAIController.grantAdvancement(player, "protected_by_her");
            emitProtectionDialogue(player, protectorMindId, aggressorMindId, defenders, data);
        }
    }

    /**
     * Archived, permanently dead, dormant, or still hibernating minds never protect. Otherwise the
     * player's affection must reach the yandere threshold. Hibernation ends when game time reaches
     * the stored tick.
     */
    private static boolean isProtectiveMind(ServerPlayer player, UUID mindId, HiveWorldData data) {
        if (player == null || mindId == null || data == null) {
            return false;
        }
        long now = player.serverLevel().getGameTime();
        if (MultiMindWorldData.get(player.serverLevel().getServer().overworld()).isArchived(mindId)) {
            return false;
        }
        if (data.isPermanentlyDead(mindId)) {
            return false;
        }
        if (data.isMindGirlDormant(mindId)) {
            return false;
        }
        if (now < data.getHibernationUntil(mindId)) {
            return false;
        }
        return HivemindAIController.getAffection(player, mindId)
                >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
    }

    /**
     * Only live helpers within 64 blocks that are helpers for and affiliated with the mind join
     * in, excluding those tagged as peaceful helpers. The mind's humanoid body joins if it is in
     * the same level, alive, within 96 blocks and not the attacker itself. The return value counts
     * every unit ordered to attack.
     */
    private static int orderDefenders(ServerPlayer player, UUID protectorMindId, LivingEntity attacker) {
        ServerLevel level = player.serverLevel();
        AABB area = player.getBoundingBox().inflate(64.0D);
        int engaged = 0;
        for (Mob defender : level.getEntitiesOfClass(Mob.class, area, mob ->
                mob.isAlive()
                        && !mob.getTags().contains("spore_peaceful_helper")
                        && MindIdentityManager.isHelperForMind(mob, protectorMindId)
                        && MindAffiliationManager.isAffiliatedWith(mob, protectorMindId))) {
            if (defender == attacker) {
                continue;
            }
            // The permit is granted before setTarget, so the target-change handler, which checks
            // permits, lets this cross-mind target through.
            grantDefensePermit(defender, attacker, level.getGameTime());
            defender.setTarget(attacker);
            engaged++;
        }
        Entity mindEntity = MindIdentityManager.findMindEntity(player.server, protectorMindId);
        if (mindEntity instanceof HumanoidMindEntity mindGirl
                && mindGirl.level() == level
                && mindGirl.isAlive()
                && mindGirl.distanceTo(player) <= 96.0D
                && mindGirl != attacker) {
            grantDefensePermit(mindGirl, attacker, level.getGameTime());
            mindGirl.setTarget(attacker);
            engaged++;
        }
        return engaged;
    }

    /**
     * The position-achievement hook runs every settlement. Jealousy needs the feature enabled and
     * a positive intensity, and a player needs at least two eligible minds, meaning minds that
     * accept dynamic events, are not permanently dead and have a relationship with that player.
     */
    private static void settlePlayerAttention(
            MinecraftServer server,
            MultiMindWorldData state,
            MindConflictTuning tuning,
            long now
    ) {
        if (server == null || state == null || tuning == null) {
            return;
        }
        MindRelationPositionAchievementManager.onAttentionSettlement(server, state, now);
        if (!tuning.jealousyEnabled() || tuning.intensity() <= 0.0D) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MindAttentionTracker tracker = MindAttentionTracker.global();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Set<UUID> eligible = new HashSet<>();
            for (UUID mindId : hive.getKnownMindIds()) {
                if (mindId != null
                        && state.acceptsDynamicRelationEvent(mindId)
                        && !hive.isPermanentlyDead(mindId)
                        && hive.hasMindPlayerRelationship(mindId, player.getUUID())) {
                    eligible.add(mindId);
                }
            }
            if (eligible.size() < 2) {
                continue;
            }
            Map<UUID, MindAttentionTracker.JealousyDelta> deltas =
                    tracker.computeJealousy(player.getUUID(), eligible, now);
            for (MindAttentionTracker.JealousyDelta delta : deltas.values()) {
                // Intensity can only shrink the delta, never enlarge it. For example, a delta of 5
                // with intensity 0.5 gives 2.5, and with intensity 2 it stays 5.
                double jealousy = Math.min(
                        delta.jealousyDelta(),
                        delta.jealousyDelta() * tuning.intensity()
                );
                if (jealousy <= 0.0D) {
                    continue;
                }
                // The jealousy amount divided by 10 becomes the intensity for this single event,
                // so 2.5 is applied with intensity 0.25.
                MindConflictTuning attentionTuning = withIntensity(tuning, jealousy / 10.0D);
                // Applied as a PLAYER_SIDED event from the mind being envied toward the jealous
                // mind. The change flag is ignored here, and any state change is picked up by
                // observeRelationChanges afterwards.
                state.applyRelationEvent(
                        new MindRelationEvent(
                                MindRelationEvent.Type.PLAYER_SIDED,
                                delta.jealousOf(),
                                delta.jealousMindId(),
                                player.getUUID(),
                                now
                        ),
                        attentionTuning
                );
            }
        }
    }

    /**
     * Copies every tuning field unchanged except intensity.
     */
    private static MindConflictTuning withIntensity(MindConflictTuning tuning, double intensity) {
        return new MindConflictTuning(
                tuning.enabled(),
                tuning.jealousyEnabled(),
                tuning.territoryEnabled(),
                tuning.dialogueEnabled(),
                tuning.hostileBorderDefense(),
                intensity,
                tuning.coreRadius(),
                tuning.warningRadius(),
                tuning.tensionDecayPerMinute(),
                tuning.conflictTimeoutMinutes(),
                tuning.hostileThreshold(),
                tuning.warThreshold(),
                tuning.truceMinimumMinutes()
        );
    }

    /**
     * A new grant overwrites the old expiry, so each renewed defense pushes the window to now plus
     * 300.
     */
    private static void grantDefensePermit(Entity defender, Entity aggressor, long now) {
        if (defender == null || aggressor == null) {
            return;
        }
        DEFENSE_PERMITS.put(
                new DefensePermitKey(defender.getUUID(), aggressor.getUUID()),
                now + DEFENSE_PERMIT_TICKS
        );
    }

    private static boolean hasSpecificDefensePermit(Entity defender, Entity aggressor, long now) {
        if (defender == null || aggressor == null) {
            return false;
        }
        DefensePermitKey key = new DefensePermitKey(defender.getUUID(), aggressor.getUUID());
        Long expiresAt = DEFENSE_PERMITS.get(key);
        if (expiresAt == null) {
            return false;
        }
        // The expiry tick itself still counts as valid. A permit granted at tick 1000 expires at
        // 1300 and still passes at 1300, but fails at 1301.
        if (now > expiresAt) {
            DEFENSE_PERMITS.remove(key);
            return false;
        }
        return true;
    }

    private static void pruneDefensePermits(long now) {
        DEFENSE_PERMITS.entrySet().removeIf(entry -> now > entry.getValue());
    }

    /**
     * Clears targets held by spores and humanoid bodies when the relation rules and permits no
     * longer allow them, for example after a truce or when a permit runs out. Targets are kept
     * whenever the state is CONFLICT.
     */
    private static void sanitizeCrossMindTargets(
            MinecraftServer server,
            MindConflictTuning tuning,
            long now
    ) {
        if (server == null || tuning == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                LivingEntity target = mob.getTarget();
                if (target == null) {
                    continue;
                }
                UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(mob);
                UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
                if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind)) {
                    continue;
                }
                MindRelationState state = relationState(level, attackerMind, targetMind);
                boolean borderDefense = state == MindRelationState.HOSTILE
                        && tuning.hostileBorderDefense()
                        && MindTerritoryTracker.isInsideCoreDefense(
                        level,
                        attackerMind,
                        target,
                        tuning.coreRadius()
                );
                boolean allowed = MindConflictRules.canAttack(
                        attackerMind,
                        targetMind,
                        state,
                        borderDefense
                ) || hasSpecificDefensePermit(mob, target, now);
                if (!allowed
                        && state != MindRelationState.CONFLICT
                        && (HiveBrain.isSporeEntity(mob) || mob instanceof HumanoidMindEntity)) {
                    mob.setTarget(null);
                }
            }
        }
    }

    /**
     * Unlike sanitizeCrossMindTargets, this ignores relation state and permits and drops every
     * cross-mind target of spores and humanoid bodies.
     */
    private static void clearRelationDrivenCombat(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                LivingEntity target = mob.getTarget();
                if (target == null) {
                    continue;
                }
                UUID mobMind = MindAffiliationManager.getAffiliatedMindId(mob);
                UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
                if (mobMind != null
                        && targetMind != null
                        && !mobMind.equals(targetMind)
                        && (HiveBrain.isSporeEntity(mob) || mob instanceof HumanoidMindEntity)) {
                    mob.setTarget(null);
                }
            }
        }
    }

    /**
     * Limited by a 240-tick cooldown per player, protector and aggressor. It sends one randomly
     * picked in-character line in dark red italics to chat, and a summary naming both minds and
     * the defender count to the action bar.
     */
    private static void emitProtectionDialogue(
            ServerPlayer player,
            UUID protectorMindId,
            UUID aggressorMindId,
            int defenders,
            HiveWorldData data
    ) {
        long now = player.serverLevel().getGameTime();
        ConflictKey key = new ConflictKey(player.getUUID(), protectorMindId, aggressorMindId);
        long last = LAST_DIALOGUE.getOrDefault(key, Long.MIN_VALUE / 4L);
        if (now - last < DIALOGUE_COOLDOWN_TICKS) {
            return;
        }
        LAST_DIALOGUE.put(key, now);
        String protectorName = data.getMindName(protectorMindId);
        String aggressorName = data.getMindName(aggressorMindId);
        String[] lines = {
            "她的子体敢碰你？……同根又怎样。离我的人远点。",
            "退到我身后。那是 " + aggressorName + " 的兵——既然她敢越界，我就让菌丝自己撕碎菌丝。",
            "真讽刺，我们本来流着同一种孢子……可她敢伤你，我就敢杀她的兵。",
            "别怕。就算对面也是另一个‘我’，碰你一下，我照样让它们互相吞噬。",
            "本是同根生？呵……她先把爪子伸向你的。那就别怪我不认这个‘同类’。"
        };
        // Each of the five lines is equally likely.
        String line = lines[ThreadLocalRandom.current().nextInt(lines.length)];
        player.sendSystemMessage(Component.literal("[" + protectorName + " -> "
                + player.getName().getString() + "] " + line)
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        // The true flag shows this on the action bar instead of in chat.
        player.displayClientMessage(Component.literal("§8[系统] " + protectorName
                + " 已调动 " + defenders + " 个单位拦截 " + aggressorName + " 的子体。"), true);
    }

    /**
     * Gives the advancement to each mind's favored player. When both minds favor the same player,
     * it is granted only once.
     */
    private static void grantConflictAdvancement(ServerLevel level, UUID firstMind, UUID secondMind) {
        if (level == null || firstMind == null || secondMind == null || firstMind.equals(secondMind)) {
            return;
        }
        ServerPlayer firstFavored = HivemindAIController.getFavoredPlayer(level, firstMind);
        ServerPlayer secondFavored = HivemindAIController.getFavoredPlayer(level, secondMind);
        if (firstFavored != null) {
            HivemindAIController.grantAdvancement(firstFavored, "same_root_conflict");
        }
        if (secondFavored != null && (firstFavored == null || !secondFavored.getUUID().equals(firstFavored.getUUID()))) {
            HivemindAIController.grantAdvancement(secondFavored, "same_root_conflict");
        }
    }

    /**
     * A record gives equals and hashCode over all three ids, which LAST_DIALOGUE relies on as a
     * map key.
     */
    private record ConflictKey(UUID playerId, UUID protectorMindId, UUID aggressorMindId) {
    }

    /**
     * Ordered key: a permit for A defending against B does not cover B against A.
     */
    private record DefensePermitKey(UUID defenderEntityId, UUID aggressorEntityId) {
    }
}
