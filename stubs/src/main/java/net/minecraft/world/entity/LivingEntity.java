// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.*;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.*;

public abstract class LivingEntity extends Entity {
    private float health;
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = (float) AttributeSupplier.BY_TYPE.getOrDefault(type, AttributeSupplier.builder().build()).getValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() { return health; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    /**
     * Skips Minecraft's armour and hit cooldown; damage applies in full.
     */
    public boolean hurt(DamageSource source, float amount) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        if (!isAlive() || NeoForge.EVENT_BUS.post(event).isCanceled() || event.getAmount() <= 0.0F) return false;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        health = Math.max(0.0F, health - event.getAmount());
        if (health <= 0.0F) die(source);
        return true;
    }

    /**
     * Discards at once; Minecraft first plays a death animation.
     */
    public void die(DamageSource source) {
        if (!isRemoved() && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) discard();
    }

    @Override
    public void kill() { hurt(level().damageSources().genericKill(), Float.MAX_VALUE); }
}
