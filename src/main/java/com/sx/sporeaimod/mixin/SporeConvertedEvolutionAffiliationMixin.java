package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = {"com.Harbinger.Spore.Sentities.BasicInfected.InfectedPlayer",
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedWanderingTrader"}, remap = false)
public abstract class SporeConvertedEvolutionAffiliationMixin {
    @Redirect(method = "Evolve", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean spore_ai$spawnEvolved(Level level, Entity replacement) {
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this, replacement);
    }
}
