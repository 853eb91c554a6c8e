/*
 * Reports each change to an infected entity's linked flag to MindLineageManager by hooking the end
 * of setLinked.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Infected", remap = false)
public abstract class SporeLinkedAffiliationMixin {
    /**
     * With require = 0, loading does not fail when no setLinked matches; the hook just never runs.
     */
    @Inject(
            method = "setLinked",
            at = @At("TAIL"),
            require = 0
    )
    private void spore_ai$trackOfficialLink(Boolean linked, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Boolean.TRUE.equals maps a null argument to false instead of throwing on unboxing.
        MindLineageManager.onLinkedChanged(self, Boolean.TRUE.equals(linked));
    }
}
