/*
 * Forwards target-change and incoming-damage events that were already canceled to
 * MindConflictManager, but only when a spore entity acts against a HumanoidMindEntity.
 */
package com.sx.sporeaimod;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictCanceledEventBridge {
    private MindConflictCanceledEventBridge() {
    }

    /**
     * With lowest priority and receiveCanceled, this runs after the other handlers. Uncanceled
     * events are ignored, and spore entities tagged spore_peaceful_helper are never forwarded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledTarget(LivingChangeTargetEvent event) {
        if (!event.isCanceled()) {
            return;
        }
        if (!(event.getNewAboutToBeSetTarget() instanceof HumanoidMindEntity)) {
            return;
        }
        if (!HiveBrain.isSporeEntity(event.getEntity())) {
            return;
        }
        if (event.getEntity().getTags().contains("spore_peaceful_helper")) {
            return;
        }
        MindConflictManager.onLivingChangeTarget(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onCanceledDamage(LivingIncomingDamageEvent event) {
        if (!event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof HumanoidMindEntity)) {
            return;
        }
        if (!HiveBrain.isSporeEntity(event.getSource().getEntity())) {
            return;
        }
        MindConflictManager.onLivingIncomingDamage(event);
    }
}
