package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Brings minds into the world: the first proto of a world without minds, and the delayed respawns.
 */
public final class HiveBrain {
    public static final HiveBrain INSTANCE = new HiveBrain();
    private static final ResourceLocation PROTO_ID = ResourceLocation.fromNamespaceAndPath("spore", "proto");

    private HiveBrain() {
    }

    public static boolean isSporeEntity(Entity entity) {
        return MindIdentityManager.sporePath(entity) != null;
    }

    /** While the world has seen no mind, one proto rises on the surface at spawn with a new mind. */
    public void ensureProto(MinecraftServer server) {
        ServerLevel level = server.overworld();
        if (HiveConfig.AUTO_CREATE_PROTO.get() && !MultiMindWorldData.get(level).hasWorldSeenMind()) {
            // Joining the level gives the proto its mind (MindLifecycleEvents).
            spawn(level, BuiltInRegistries.ENTITY_TYPE.get(PROTO_ID).create(level), null);
        }
    }

    /** A new core for the mind: a proto, or a mind girl after metamorphosis, at its recovery origin. */
    public void respawnMindWithId(MinecraftServer server, UUID mindId) {
        ServerLevel level = server.overworld();
        HiveWorldData hive = HiveWorldData.get(level);
        EntityType<?> type = hive.getMetaState(mindId) == 1
                ? SporeAIMod.HUMANOID_MIND.get() : BuiltInRegistries.ENTITY_TYPE.get(PROTO_ID);
        Entity core = type.create(level);
        MindIdentityManager.setMindId(core, mindId);
        hive.trackCore(mindId, core);
        spawn(level, core, hive.getNativeRecoveryOrigin(mindId));
        System.out.println("[Spore AI] 心智 " + hive.getMindName(mindId) + " 已重生。");
    }

    /** Where the player's active mind has its core, else the world spawn. */
    public Vec3 getHiveOrigin(ServerPlayer player) {
        Entity core = MindIdentityManager.findMindEntity(player.server, MindIdentityManager.resolveActiveMind(player));
        return core != null ? core.position() : Vec3.atBottomCenterOf(player.serverLevel().getSharedSpawnPos());
    }

    /** Places the entity at pos, or on the surface at spawn, and adds it. */
    private static void spawn(ServerLevel level, Entity entity, BlockPos pos) {
        BlockPos spawn = level.getSharedSpawnPos();
        BlockPos at = pos != null ? pos
                : new BlockPos(spawn.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()), spawn.getZ());
        entity.moveTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(entity);
    }
}
