/*
 * Humanoid body a mind takes after metamorphosis: a pathfinding melee mob with 40 health, 0.3
 * movement speed and 6 attack damage, whose only goal is melee attack.
 */
package com.sx.sporeaimod;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class HumanoidMindEntity extends PathfinderMob {
    public HumanoidMindEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 40.0D).add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D);
    }

    @Override
    protected void registerGoals() {
        // No target goal is added, so it attacks only a target set elsewhere; the true flag keeps
        // it chasing even when the target is out of sight.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.2D, true));
    }
}
