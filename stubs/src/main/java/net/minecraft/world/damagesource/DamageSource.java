// Stand-in for Minecraft's DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causingEntity;

    public DamageSource(Entity causingEntity) { this.causingEntity = causingEntity; }

    public Entity getEntity() { return causingEntity; }
}
