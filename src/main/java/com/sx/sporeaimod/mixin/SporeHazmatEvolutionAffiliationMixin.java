package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.Harbinger.Spore.Sentities.BasicInfected.InfectedHazmat", remap = false)
public abstract class SporeHazmatEvolutionAffiliationMixin {
    @Redirect(method = "Evolve", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean spore_ai$spawnEvolved(ServerLevel level, Entity replacement) {
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this, replacement);
    }
}
