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
        ResourceLocation id = entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore".equals(id.getNamespace());
    }

    /** While the world has seen no mind, one proto rises on the surface at spawn with a new mind. */
    public void ensureProto(MinecraftServer server) {
        ServerLevel level = server.overworld();
        if (!HiveConfig.AUTO_CREATE_PROTO.get() || MultiMindWorldData.get(level).hasWorldSeenMind()) {
            return;
        }
        Entity proto = createAt(level, PROTO_ID, surface(level, level.getSharedSpawnPos()));
        if (proto == null) {
            return;
        }
        MindIdentityManager.ensureMindId(proto);
        level.addFreshEntity(proto);
    }

    /** A new core for the mind: a proto, or a mind girl after metamorphosis, at its recovery origin. */
    public void respawnMindWithId(MinecraftServer server, UUID mindId) {
        ServerLevel level = server.overworld();
        HiveWorldData hive = HiveWorldData.get(level);
        Entity existing = MindIdentityManager.findMindEntity(server, mindId);
        if (existing != null) {
            // One core per mind: a living one is tracked instead of spawning a second.
            hive.trackCore(mindId, existing);
            return;
        }
        BlockPos origin = hive.getNativeRecoveryOrigin(mindId);
        BlockPos pos = origin != null ? origin : surface(level, level.getSharedSpawnPos());
        Entity core = hive.getMetaState(mindId) == 1
                ? SporeAIMod.HUMANOID_MIND.get().create(level)
                : createAt(level, PROTO_ID, pos);
        if (core == null) {
            return;
        }
        core.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        MindIdentityManager.setMindId(core, mindId);
        hive.trackCore(mindId, core);
        level.addFreshEntity(core);
        System.out.println("[Spore AI] 心智 " + hive.getMindName(mindId) + " 已重生。");
    }

    /** Where the player's active mind has its core, else the world spawn. */
    public Vec3 getHiveOrigin(ServerPlayer player) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        Entity core = mindId == null ? null : MindIdentityManager.findMindEntity(player.server, mindId);
        return core != null ? core.position() : Vec3.atBottomCenterOf(player.serverLevel().getSharedSpawnPos());
    }

    private static BlockPos surface(ServerLevel level, BlockPos pos) {
        return new BlockPos(pos.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()), pos.getZ());
    }

    private static Entity createAt(ServerLevel level, ResourceLocation id, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
        Entity entity = type == null ? null : type.create(level);
        if (entity != null) {
            entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        }
        return entity;
    }
}
