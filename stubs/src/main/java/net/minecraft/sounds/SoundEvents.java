// Stand-in for Minecraft's SoundEvents.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ENDER_DRAGON_GROWL = new SoundEvent(ResourceLocation.withDefaultNamespace("entity.ender_dragon.growl"));
    public static final SoundEvent WITHER_SPAWN = new SoundEvent(ResourceLocation.withDefaultNamespace("entity.wither.spawn"));

    private SoundEvents() { }
}
