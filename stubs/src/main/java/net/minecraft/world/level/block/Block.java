// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.*;

public class Block {
    private final boolean solid;
    private final Fluid fluid;

    public Block(boolean solid, Fluid fluid) { this.solid = solid; this.fluid = fluid == null ? Fluids.EMPTY : fluid; }

    public BlockState defaultBlockState() { return new BlockState(this); }
    public boolean isSolid() { return solid; }
    public Fluid getFluid() { return fluid; }
}
