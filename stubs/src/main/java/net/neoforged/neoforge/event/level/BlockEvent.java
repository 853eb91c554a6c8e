// Stand-in for NeoForge's BlockEvent.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.*;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    /**
     * state is dropped, and BreakEvent below drops player, while NeoForge's events return both.
     */
    protected BlockEvent(Level level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) { super(level, pos, state); }
    }
}
