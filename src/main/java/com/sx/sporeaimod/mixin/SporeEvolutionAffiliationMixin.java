package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * EvolvingInfected is an interface, so this is an interface mixin (Mixin forbids class mixins on
 * interfaces); the HyperEvolve overrides of the classes are in SporeHyperEvolutionAffiliationMixin.
 * The spawn of the evolved form becomes spawnEvolvedReplacement, whose result stands for the call's.
 */
@Mixin(targets = "com.Harbinger.Spore.Sentities.EvolvingInfected", remap = false)
public interface SporeEvolutionAffiliationMixin {
    @Redirect(
            method = "Evolve",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            require = 0
    )
    private boolean spore_ai$spawnEvolved(Level level, Entity replacement) {
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this, replacement);
    }
}
