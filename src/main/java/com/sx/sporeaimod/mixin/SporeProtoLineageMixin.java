/*
 * Links Proto organoids into the lineage and metamorphosis logic through four injections. Before
 * die runs, a tracked proto whose death MetamorphosisManager intercepts has its death cancelled,
 * and the closest player gets an advancement. After die returns, MindLineageManager completes the
 * brain-remnant producer. Spread positions are recorded after trySpreadBlockAt, and each entity
 * added in summonMob or SummonHelpers passes through inheritChild first.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MetamorphosisManager;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.MindLineageManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Proto", remap = false)
public abstract class SporeProtoLineageMixin {
    @Inject(method = "die", at = @At("HEAD"), cancellable = true, remap = false)
    private void spore_ai$interceptTrackedMetamorphosisBeforeDeath(DamageSource source, CallbackInfo ci) {
        Object self = this;
        if (!(self instanceof Mob proto) || !(proto.level() instanceof ServerLevel level)) {
            return;
        }
        // Hive data is always read from the overworld, whichever dimension the proto is in.
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // An untracked proto, or a death the manager declines to intercept, falls through to the
        // normal die.
        if (!data.isTrackedProto(mindId, proto)) {
            return;
        }
        if (!MetamorphosisManager.interceptProtoDeath(level, proto, data)) {
            return;
        }

        // Finds the closest player in the proto's own level by squared distance; on a tie the
        // first player found keeps the advancement, and with no players present the death is still
        // cancelled.
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double distance = player.distanceToSqr(proto);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        if (nearest != null) {
            HivemindAIController.grantAdvancement(nearest, "metamorphosis");
        }
        // Cancelling at HEAD skips the whole die body, so the proto does not die.
        ci.cancel();
    }

    @Inject(
            method = "trySpreadBlockAt",
            at = @At("TAIL"),
            require = 0
    )
    private void spore_ai$recordBrainLineage(BlockPos pos, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        MindLineageManager.recordBrainRemnant(self, pos);
    }

    @Inject(method = "die", at = @At("RETURN"), remap = false)
    private void spore_ai$completeBrainRemnantProducer(DamageSource source, CallbackInfo ci) {
        Object self = this;
        if (self instanceof LivingEntity living && living.level() instanceof ServerLevel level) {
            MindLineageManager.completeProtoDeathProducer(level, living);
        }
    }

    @ModifyArg(
            method = {"summonMob", "SummonHelpers"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            index = 0,
            require = 0
    )
    private Entity spore_ai$inheritProtoChild(Entity child) {
        // Whatever inheritChild returns is the entity actually passed to addFreshEntity, since
        // index 0 targets that call's only argument.
        return MindLineageManager.inheritChild((Entity) (Object) this, child);
    }
}
