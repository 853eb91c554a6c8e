// Stand-in for Minecraft's SoundEvents.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ENDER_DRAGON_GROWL = event("entity.ender_dragon.growl");
    public static final SoundEvent WITHER_SPAWN = event("entity.wither.spawn");

    private SoundEvents() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
