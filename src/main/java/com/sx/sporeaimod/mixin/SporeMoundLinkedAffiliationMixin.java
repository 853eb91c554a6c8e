/*
 * Hooks the end of Mound.setLinked and forwards the new linked state to MindLineageManager.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Mound", remap = false)
public abstract class SporeMoundLinkedAffiliationMixin {
    /**
     * With require = 0, a missing setLinked target does not fail loading; the hook then never
     * runs.
     */
    @Inject(
            method = "setLinked",
            at = @At("TAIL"),
            require = 0
    )
    private void spore_ai$trackOfficialLink(boolean linked, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        MindLineageManager.onLinkedChanged(self, linked);
    }
}
