// Stand-in for Minecraft's BlockState.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public record BlockState(Block getBlock) {
    public boolean blocksMotion() { return getBlock.isSolid(); }
    public FluidState getFluidState() { return getBlock.getFluid().defaultFluidState(); }
}
