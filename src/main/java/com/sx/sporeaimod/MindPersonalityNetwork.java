package com.sx.sporeaimod;

import com.sx.sporeaimod.MindPersonalityPayloads.DismissLegacyPersonalityPayload;
import com.sx.sporeaimod.MindPersonalityPayloads.ImportLegacyPersonalityPayload;
import com.sx.sporeaimod.MindPersonalityPayloads.MindPersonalityResultPayload;
import com.sx.sporeaimod.MindPersonalityPayloads.RequestMindPersonalityPayload;
import com.sx.sporeaimod.MindPersonalityPayloads.ResetMindPersonalityPayload;
import com.sx.sporeaimod.MindPersonalityPayloads.SetMindPersonalityPayload;
import com.sx.sporeaimod.MindPersonalityPayloads.SyncMindPersonalityPayload;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the personality payloads; the server side reads and edits a mind's personality in HiveWorldData. */
public final class MindPersonalityNetwork {
    private enum Action { REQUEST, SET, RESET, IMPORT, DISMISS }

    private MindPersonalityNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(RequestMindPersonalityPayload.TYPE, RequestMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), Action.REQUEST, 0L, null)));
        registrar.playToServer(SetMindPersonalityPayload.TYPE, SetMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), Action.SET, p.expectedRevision(), p)));
        registrar.playToServer(ResetMindPersonalityPayload.TYPE, ResetMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), Action.RESET, p.expectedRevision(), null)));
        registrar.playToServer(ImportLegacyPersonalityPayload.TYPE, ImportLegacyPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), Action.IMPORT, p.expectedRevision(), null)));
        registrar.playToServer(DismissLegacyPersonalityPayload.TYPE, DismissLegacyPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), Action.DISMISS, p.expectedRevision(), null)));
        // The client handlers name the screen only inside the lambdas, so a server never loads it.
        registrar.playToClient(SyncMindPersonalityPayload.TYPE, SyncMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MindPersonalityScreen.onSync(p)));
        registrar.playToClient(MindPersonalityResultPayload.TYPE, MindPersonalityResultPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MindPersonalityScreen.onResult(p)));
    }

    /** The personality block of a mind's AI prompt, under its own 【人格设定】 heading. */
    public static String promptBlock(HiveWorldData hive, UUID mindId) {
        HiveWorldData.Personality personality = hive.getPersonality(mindId);
        StringBuilder block = new StringBuilder("【人格设定】\n").append(personality.profile().describe());
        if (!personality.styleTraits().isEmpty()) {
            block.append("\n风格特质：");
            personality.styleTraits().forEach(t -> block.append(t.name()).append(' ').append(t.strength()).append(' '));
        }
        if (!personality.advancedScript().isBlank()) {
            block.append("\n高级剧本：").append(personality.advancedScript());
        }
        return block.toString();
    }

    private static void handle(IPayloadContext ctx, String rawId, Action action, long expectedRevision,
                               SetMindPersonalityPayload set) {
        if (!(ctx.player() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel overworld = player.serverLevel().getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        boolean archived;
        UUID mindId;
        try {
            mindId = rawId.isBlank() ? MindIdentityManager.resolveActiveMind(player) : UUID.fromString(rawId);
        } catch (IllegalArgumentException badId) {
            mindId = null;
        }
        archived = mindId != null && MultiMindWorldData.get(overworld).isArchived(mindId);
        if (mindId == null || !archived && !hive.getKnownMindIds().contains(mindId)) {
            reply(player, rawId, false, rawId.isBlank() ? "no_active_mind" : "unknown_mind");
            return;
        }
        if (action != Action.REQUEST) {
            HiveWorldData.Personality current = hive.getPersonality(mindId);
            boolean undecided = current.legacyState() == LegacyPersonalityImportState.NOT_DECIDED;
            String refusal = archived || hive.isPermanentlyDead(mindId) ? "locked"
                    : expectedRevision != current.revision() ? "stale_revision"
                    : !undecided && (action == Action.IMPORT || action == Action.DISMISS) ? "import_unavailable" : null;
            if (refusal != null) {
                reply(player, mindId.toString(), false, refusal);
                return;
            }
            long revision = current.revision() + 1;
            hive.setPersonality(mindId, switch (action) {
                case SET -> new HiveWorldData.Personality(new MindPersonalityProfile(set.yandere(), set.tsundere(),
                        set.aloof(), set.gentle(), set.sharpTongue(), set.dominant(), set.fungalTone()),
                        set.styleTraits(), set.advancedScript(), current.legacyState(), revision);
                case RESET -> new HiveWorldData.Personality(MindPersonalityProfile.DEFAULT, List.of(), "",
                        current.legacyState(), revision);
                case IMPORT -> new HiveWorldData.Personality(new MindPersonalityProfile(
                        HiveConfig.PERSONALITY_YANDERE.get(), HiveConfig.PERSONALITY_TSUNDERE.get(),
                        HiveConfig.PERSONALITY_ALOOF.get(), HiveConfig.PERSONALITY_GENTLE.get(),
                        HiveConfig.PERSONALITY_SHARP_TONGUE.get(), HiveConfig.PERSONALITY_DOMINANT.get(),
                        HiveConfig.PERSONALITY_FUNGAL_TONE.get()), current.styleTraits(), current.advancedScript(),
                        LegacyPersonalityImportState.IMPORTED, revision);
                default -> new HiveWorldData.Personality(current.profile(), current.styleTraits(),
                        current.advancedScript(), LegacyPersonalityImportState.DISMISSED, revision);
            });
            System.out.println("[Spore AI] Personality of mind " + mindId + " " + action.name().toLowerCase(Locale.ROOT)
                    + " by " + player.getName().getString() + ", revision " + revision);
            reply(player, mindId.toString(), true, action.name().toLowerCase(Locale.ROOT));
        }
        PacketDistributor.sendToPlayer(player, MindPersonalityPayloads.fromSnapshot(
                snapshot(player, hive, mindId, archived)));
    }

    private static MindPersonalitySnapshot snapshot(ServerPlayer player, HiveWorldData hive, UUID mindId,
                                                    boolean archived) {
        HiveWorldData.Personality personality = hive.getPersonality(mindId);
        boolean dead = hive.isPermanentlyDead(mindId);
        boolean humanForm = hive.getMetaState(mindId) == 1;
        double affection = hive.getAffection(mindId, player.getUUID());
        return new MindPersonalitySnapshot(mindId, hive.getMindName(mindId), mindId.toString().substring(0, 8),
                archived, mindId.equals(MindIdentityManager.resolveActiveMind(player)), !archived && !dead,
                dead ? "DEAD" : humanForm ? "MIND_GIRL" : "PROTO", humanForm, affection,
                HivemindAIController.affectionStage(affection), personality.profile(), personality.styleTraits(),
                personality.advancedScript(), personality.legacyState(),
                personality.legacyState() == LegacyPersonalityImportState.NOT_DECIDED, personality.revision());
    }

    private static void reply(ServerPlayer player, String mindId, boolean success, String reasonCode) {
        PacketDistributor.sendToPlayer(player, new MindPersonalityResultPayload(mindId, success, reasonCode));
    }
}
