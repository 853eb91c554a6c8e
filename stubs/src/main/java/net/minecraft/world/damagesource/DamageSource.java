// Stand-in for Minecraft's DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity, causingEntity;

    /** Stand-in constructor: a message id in place of the damage type holder. */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
}
