// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.*;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private int highestSetBlock = 63;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }
    public DamageSources damageSources() { return damageSources; }
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    /**
     * Always loaded here; Minecraft checks the chunk.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * Always sets air, ignoring isMoving; Minecraft leaves the block's fluid in place.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    /**
     * Unset positions read as stone from y -64 to 63, air elsewhere; no generated terrain.
     */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, (pos.getY() < 64 && pos.getY() >= getMinBuildHeight() ? Blocks.STONE : Blocks.AIR)
                .defaultBlockState());
    }

    /**
     * Ignores flags and always returns true; Minecraft rejects positions outside the build range.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        highestSetBlock = Math.max(highestSetBlock, pos.getY());
        return true;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        int y = highestSetBlock;
        while (y >= getMinBuildHeight() && !type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) y--;
        return y + 1;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        return !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()
                && entities.put(entity.getUUID(), entity) == null;
    }

    public void entityRemoved(Entity entity) { entities.remove(entity.getUUID(), entity); }

    protected List<Entity> entitySnapshot() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return entitySnapshot().stream().filter(e -> type.isInstance(e) && e.getBoundingBox().intersects(box)).map(type::cast)
                .filter(filter).collect(Collectors.toList());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public abstract List<? extends Player> players();

    /**
     * Empty, unlike Minecraft, which plays the sound nearby.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
