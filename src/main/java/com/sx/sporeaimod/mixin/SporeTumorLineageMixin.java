package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"com.Harbinger.Spore.SBlockEntities.BrainRemnantBlockEntity", "com.Harbinger.Spore.Sentities.Organoids.HiveTumor"},
        remap = false)
public abstract class SporeTumorLineageMixin {
    @Redirect(method = "summonTumor", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean spore_ai$inheritTumor(Level level, Entity tumor, Level sourceLevel, BlockPos pos) {
        return level.addFreshEntity(MindLineageManager.inheritTumor(sourceLevel, pos, tumor));
    }

    @Inject(method = "SummonProto", at = @At("HEAD"), cancellable = true, require = 0)
    private void spore_ai$gateProto(ServerLevel level, CallbackInfo ci) {
        if (!MindLineageManager.canTumorCreateProto((Entity) (Object) this)) ci.cancel();
    }

    @ModifyArg(method = "SummonProto", index = 0, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private Entity spore_ai$inheritProto(Entity proto) {
        return MindLineageManager.inheritProtoFromTumor((Entity) (Object) this, proto);
    }
}
