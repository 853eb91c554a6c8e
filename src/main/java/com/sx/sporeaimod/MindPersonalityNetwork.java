/*
 * Carries personality editing for each mind between the client screen and the server's hive data.
 * All five client-to-server payloads end in handle on the main thread. handle resolves the mind,
 * refuses locked, stale or unavailable changes, stores a new Personality with its revision raised
 * by one, and replies with a result code. Unless the request was refused, it then sends a fresh
 * snapshot. promptBlock turns a stored personality into a labelled text block.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.HiveWorldData.Personality;
import com.sx.sporeaimod.MindPersonalityPayloads.*;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindPersonalityNetwork {
    private MindPersonalityNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(RequestMindPersonalityPayload.TYPE, RequestMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), "request", 0L, null)));
        registrar.playToServer(SetMindPersonalityPayload.TYPE, SetMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), "set", p.expectedRevision(), p)));
        registrar.playToServer(ResetMindPersonalityPayload.TYPE, ResetMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), "reset", p.expectedRevision(), null)));
        registrar.playToServer(ImportLegacyPersonalityPayload.TYPE, ImportLegacyPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), "import", p.expectedRevision(), null)));
        registrar.playToServer(DismissLegacyPersonalityPayload.TYPE, DismissLegacyPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> handle(ctx, p.mindUuid(), "dismiss", p.expectedRevision(), null)));
        // The screen is named only inside these lambdas, so a server never loads it.
        registrar.playToClient(SyncMindPersonalityPayload.TYPE, SyncMindPersonalityPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MindPersonalityScreen.onSync(p)));
        registrar.playToClient(MindPersonalityResultPayload.TYPE, MindPersonalityResultPayload.STREAM_CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> MindPersonalityScreen.onResult(p)));
    }

    public static String promptBlock(HiveWorldData hive, UUID mindId) {
        Personality p = hive.getPersonality(mindId);
        int[] values = p.profile().values();
        StringBuilder block = new StringBuilder("【人格设定】");
        // Labels and values share index order; the first trait starts a new line and the rest are
        // joined with full-width commas, so values 30 and 40 give "label 30/100，label 40/100".
        for (int i = 0; i < values.length; i++) {
            block.append(i == 0 ? "\n" : "，").append(MindPersonalityProfile.LABELS[i]).append(' ').append(values[i])
                    .append("/100");
        }
        p.styleTraits().forEach(t -> block.append("\n风格特质：").append(t.name()).append(' ').append(t.strength()));
        // The advanced script is appended only when it has non-whitespace text.
        if (!p.advancedScript().isBlank()) block.append("\n高级剧本：").append(p.advancedScript());
        return block.toString();
    }

    private static void handle(IPayloadContext ctx, String rawId, String action, long expectedRevision,
            SetMindPersonalityPayload set) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        // Personality data always comes from the overworld's world data, whatever dimension the
        // player is in.
        ServerLevel overworld = player.server.overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        UUID mindId;
        try {
            // A blank id means the nearest active mind; a malformed id is caught and treated as
            // not found.
            mindId = rawId.isBlank() ? MindIdentityManager.resolveActiveMind(player) : UUID.fromString(rawId);
        } catch (IllegalArgumentException badId) {
            mindId = null;
        }
        boolean archived = mindId != null && MultiMindWorldData.get(overworld).isArchived(mindId);
        // An archived mind passes even if the hive no longer lists it; the reason code depends on
        // whether the player sent an id.
        if (mindId == null || !archived && !hive.getKnownMindIds().contains(mindId)) {
            reply(player, rawId, false, rawId.isBlank() ? "no_active_mind" : "unknown_mind");
            return;
        }
        Personality p = hive.getPersonality(mindId);
        boolean dead = hive.isPermanentlyDead(mindId);
        if (!action.equals("request")) {
            // Refusals are checked in priority order: locked, then stale revision, then import or
            // dismiss after the legacy choice was already made; a dead mind with a stale revision
            // reports locked.
            String refusal = archived || dead ? "locked" : expectedRevision != p.revision() ? "stale_revision"
                    : p.legacyState() != LegacyPersonalityImportState.NOT_DECIDED
                    && (action.equals("import") || action.equals("dismiss")) ? "import_unavailable" : null;
            if (refusal != null) {
                reply(player, mindId.toString(), false, refusal);
                return;
            }
            // The client sends back the revision it saw, and every accepted change raises it, so a
            // second screen still holding the old revision is refused as stale.
            long revision = p.revision() + 1;
            p = switch (action) {
                // The MindPersonalityProfile constructor clamps the client's values to 0-100
                // before they are stored.
                case "set" -> new Personality(new MindPersonalityProfile(set.yandere(), set.tsundere(), set.aloof(),
                        set.gentle(), set.sharpTongue(), set.dominant(), set.fungalTone()), set.styleTraits(),
                        set.advancedScript(), p.legacyState(), revision);
                case "reset" -> new Personality(MindPersonalityProfile.DEFAULT, List.of(), "", p.legacyState(), revision);
                // Import copies the legacy global config values into this mind's profile and keeps
                // its style traits and script.
                case "import" -> new Personality(new MindPersonalityProfile(HiveConfig.PERSONALITY_YANDERE.get(),
                        HiveConfig.PERSONALITY_TSUNDERE.get(), HiveConfig.PERSONALITY_ALOOF.get(),
                        HiveConfig.PERSONALITY_GENTLE.get(), HiveConfig.PERSONALITY_SHARP_TONGUE.get(),
                        HiveConfig.PERSONALITY_DOMINANT.get(), HiveConfig.PERSONALITY_FUNGAL_TONE.get()),
                        p.styleTraits(), p.advancedScript(), LegacyPersonalityImportState.IMPORTED, revision);
                // Only dismiss reaches this branch, because set, reset and import are matched
                // above.
                default -> new Personality(p.profile(), p.styleTraits(), p.advancedScript(),
                        LegacyPersonalityImportState.DISMISSED, revision);
            };
            hive.setPersonality(mindId, p);
            reply(player, mindId.toString(), true, action);
        }
        // A meta state of 1 is read as human form, which selects MIND_GIRL unless the mind is
        // dead.
        boolean humanForm = hive.getMetaState(mindId) == 1;
        double affection = hive.getAffection(mindId, player.getUUID());
        // The snapshot is editable only if the mind is neither archived nor dead, and offers
        // legacy import only while that choice is undecided; shortId is the first 8 characters of
        // the UUID.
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
