package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// The infector is the killer (or a dying baby's last attacker), not the mob that carried the mycelium.
@Mixin(targets = "com.Harbinger.Spore.Sevents.Infection", remap = false)
public abstract class SporeInfectionAffiliationMixin {
    @Redirect(method = "onEntityDeath", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean spore_ai$inheritConverted(ServerLevel level, Entity child, LivingDeathEvent event) {
        return level.addFreshEntity(MindLineageManager.inheritInfected(event.getSource().getEntity(), child));
    }

    // Only the infected player is a conversion here; a dying Infected's scent or cloud passes through.
    @Redirect(method = "onEntityDeath", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean spore_ai$inheritConvertedPlayer(Level level, Entity child, LivingDeathEvent event) {
        return level.addFreshEntity(event.getEntity() instanceof Player
                ? MindLineageManager.inheritInfected(event.getSource().getEntity(), child) : child);
    }

    @Redirect(method = "tryToMakeChild", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean spore_ai$inheritChild(ServerLevel level, Entity child, LivingEntity living) {
        return level.addFreshEntity(MindLineageManager.inheritInfected(living.getLastHurtByMob(), child));
    }
}
