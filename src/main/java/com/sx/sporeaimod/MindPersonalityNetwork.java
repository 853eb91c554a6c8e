package com.sx.sporeaimod;

import com.sx.sporeaimod.MindPersonalityPayloads.*;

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
        personality.styleTraits().forEach(t -> block.append("\n风格特质：").append(t.name()).append(' ').append(t.strength()));
        if (!personality.advancedScript().isBlank()) {
            block.append("\n高级剧本：").append(personality.advancedScript());
        }
        return block.toString();
    }

    /** Request (a blank id is the player's active mind) or an edit, which needs an editable mind and the current revision. */
    private static void handle(IPayloadContext ctx, String rawId, Action action, long expectedRevision,
                               SetMindPersonalityPayload set) {
        if (!(ctx.player() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel overworld = player.server.overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        UUID mindId;
        try {
            mindId = rawId.isBlank() ? MindIdentityManager.resolveActiveMind(player) : UUID.fromString(rawId);
        } catch (IllegalArgumentException badId) {
            mindId = null;
        }
        boolean archived = mindId != null && MultiMindWorldData.get(overworld).isArchived(mindId);
        if (mindId == null || !archived && !hive.getKnownMindIds().contains(mindId)) {
            reply(player, rawId, false, rawId.isBlank() ? "no_active_mind" : "unknown_mind");
            return;
        }
        HiveWorldData.Personality p = hive.getPersonality(mindId);
        boolean dead = hive.isPermanentlyDead(mindId);
        if (action != Action.REQUEST) {
            boolean decided = p.legacyState() != LegacyPersonalityImportState.NOT_DECIDED;
            String refusal = archived || dead ? "locked" : expectedRevision != p.revision() ? "stale_revision"
                    : decided && (action == Action.IMPORT || action == Action.DISMISS) ? "import_unavailable" : null;
            if (refusal != null) {
                reply(player, mindId.toString(), false, refusal);
                return;
            }
            long revision = p.revision() + 1;
            p = switch (action) {
                case SET -> new HiveWorldData.Personality(new MindPersonalityProfile(set.yandere(), set.tsundere(),
                        set.aloof(), set.gentle(), set.sharpTongue(), set.dominant(), set.fungalTone()),
                        set.styleTraits(), set.advancedScript(), p.legacyState(), revision);
                case RESET -> new HiveWorldData.Personality(MindPersonalityProfile.DEFAULT, List.of(), "",
                        p.legacyState(), revision);
                case IMPORT -> new HiveWorldData.Personality(new MindPersonalityProfile(
                        HiveConfig.PERSONALITY_YANDERE.get(), HiveConfig.PERSONALITY_TSUNDERE.get(),
                        HiveConfig.PERSONALITY_ALOOF.get(), HiveConfig.PERSONALITY_GENTLE.get(),
                        HiveConfig.PERSONALITY_SHARP_TONGUE.get(), HiveConfig.PERSONALITY_DOMINANT.get(),
                        HiveConfig.PERSONALITY_FUNGAL_TONE.get()), p.styleTraits(), p.advancedScript(),
                        LegacyPersonalityImportState.IMPORTED, revision);
                default -> new HiveWorldData.Personality(p.profile(), p.styleTraits(), p.advancedScript(),
                        LegacyPersonalityImportState.DISMISSED, revision);
            };
            hive.setPersonality(mindId, p);
            String code = action.name().toLowerCase(Locale.ROOT);
            System.out.println("[Spore AI] 心智 " + mindId + " 人格 " + code + "，revision " + revision);
            reply(player, mindId.toString(), true, code);
        }
        boolean humanForm = hive.getMetaState(mindId) == 1;
        double affection = hive.getAffection(mindId, player.getUUID());
        PacketDistributor.sendToPlayer(player, MindPersonalityPayloads.fromSnapshot(new MindPersonalitySnapshot(mindId,
                hive.getMindName(mindId), mindId.toString().substring(0, 8), archived,
                mindId.equals(MindIdentityManager.resolveActiveMind(player)), !archived && !dead,
                dead ? "DEAD" : humanForm ? "MIND_GIRL" : "PROTO", humanForm, affection,
                HivemindAIController.affectionStage(affection), p.profile(), p.styleTraits(), p.advancedScript(),
                p.legacyState(), p.legacyState() == LegacyPersonalityImportState.NOT_DECIDED, p.revision())));
    }

    private static void reply(ServerPlayer player, String mindId, boolean success, String reasonCode) {
        PacketDistributor.sendToPlayer(player, new MindPersonalityResultPayload(mindId, success, reasonCode));
    }
}
