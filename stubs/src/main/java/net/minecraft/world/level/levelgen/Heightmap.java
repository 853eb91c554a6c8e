// Stand-in for Minecraft's Heightmap.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /**
         * Leaves count for both types here.
         */
        public Predicate<BlockState> isOpaque() { return state -> state.blocksMotion() || !state.getFluidState().isEmpty(); }
    }
}
