/*
 * Server-side entry points for placing a mind's core entity in the overworld. They create the
 * first proto core when the world has seen no mind, respawn a known mind in the body its stored
 * meta state selects, and find the position of a player's hive. Both spawning paths go through
 * spawn(), which uses the surface above the world spawn when no position is given.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class HiveBrain {
    public static final HiveBrain INSTANCE = new HiveBrain();
    private static final ResourceLocation PROTO_ID = ResourceLocation.fromNamespaceAndPath("spore", "proto");

    private HiveBrain() {
    }

    public static boolean isSporeEntity(Entity entity) {
        return MindIdentityManager.sporePath(entity) != null;
    }

    public void ensureProto(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // A proto is created only when the config allows it and MultiMindWorldData reports that
        // the world has not seen a mind.
        if (HiveConfig.AUTO_CREATE_PROTO.get() && !MultiMindWorldData.get(level).hasWorldSeenMind()) {
            spawn(level, BuiltInRegistries.ENTITY_TYPE.get(PROTO_ID).create(level), null);
        }
    }

    public void respawnMindWithId(MinecraftServer server, UUID mindId) {
        ServerLevel level = server.overworld();
        HiveWorldData hive = HiveWorldData.get(level);
        // Meta state 1 selects the humanoid body and any other value selects the proto. The id and
        // tracking are set before spawning so the entity is linked to its mind from the start.
        Entity core = (hive.getMetaState(mindId) == 1 ? SporeAIMod.HUMANOID_MIND.get()
                : BuiltInRegistries.ENTITY_TYPE.get(PROTO_ID)).create(level);
        MindIdentityManager.setMindId(core, mindId);
        hive.trackCore(mindId, core);
        spawn(level, core, hive.getNativeRecoveryOrigin(mindId));
    }

    public Vec3 getHiveOrigin(ServerPlayer player) {
        Entity core = MindIdentityManager.findMindEntity(player.server, MindIdentityManager.resolveActiveMind(player));
        // Falls back to the bottom centre of the level's shared spawn when no entity is found for
        // the player's active mind.
        return core != null ? core.position() : Vec3.atBottomCenterOf(player.serverLevel().getSharedSpawnPos());
    }

    private static void spawn(ServerLevel level, Entity entity, BlockPos pos) {
        BlockPos spawn = level.getSharedSpawnPos();
        // Without a given position, the entity uses the spawn column at MOTION_BLOCKING height, so
        // it lands on top of the highest blocking block instead of inside terrain.
        BlockPos at = pos != null ? pos
                : new BlockPos(spawn.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()), spawn.getZ());
        // Adding 0.5 on X and Z centres the entity in its block; yaw and pitch are reset to zero.
        entity.moveTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(entity);
    }
}
