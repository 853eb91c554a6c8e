// Stand-in for NeoForge's EntityJoinLevelEvent.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityJoinLevelEvent extends EntityEvent implements ICancellableEvent {
    /**
     * level is dropped, while NeoForge's event returns it from getLevel.
     */
    public EntityJoinLevelEvent(Entity entity, Level level) { super(entity); }
}
