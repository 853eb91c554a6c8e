// Stand-in for Minecraft's LivingEntity: health; hurt and die post NeoForge's damage and death events.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /** Max health from the type's attributes (EntityAttributeCreationEvent), else the attribute's default. */
    public float getMaxHealth() {
        AttributeSupplier supplier = AttributeSupplier.BY_TYPE.get(getType());
        return (float) (supplier != null ? supplier.getValue(Attributes.MAX_HEALTH) : Attributes.MAX_HEALTH.value().getDefaultValue());
    }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return false;
        }
        setHealth(health - event.getAmount());
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        if (!isRemoved() && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill() { hurt(level().damageSources().genericKill(), Float.MAX_VALUE); }
}
