// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final boolean solid;
    private final Fluid fluid;
    private final BlockState defaultState = new BlockState(this);

    /** Stand-in constructor: {@code fluid} null for a block without fluid. */
    public Block(boolean solid, Fluid fluid) { this.solid = solid; this.fluid = fluid == null ? Fluids.EMPTY : fluid; }

    public BlockState defaultBlockState() { return defaultState; }
    public boolean isSolid() { return solid; }
    public Fluid getFluid() { return fluid; }
}
