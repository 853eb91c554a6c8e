// Stand-in for Minecraft's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * Only air, stone and water exist here, of Minecraft's many blocks.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(false, null));
    public static final Block STONE = register("stone", new Block(true, null));
    public static final Block WATER = register("water", new Block(false, Fluids.WATER));

    private Blocks() { }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
