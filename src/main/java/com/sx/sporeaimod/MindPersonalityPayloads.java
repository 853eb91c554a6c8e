/*
 * Defines the network payload records for reading and changing a mind's personality settings. Each
 * record has a fixed channel id under the spore_ai namespace and a codec built from its own write
 * method and buffer-reading constructor. Every record names its mind by UUID text. The sync
 * payload carries the full state plus a revision number, and the set, reset, import and dismiss
 * payloads carry an expected revision instead. Compact constructors turn null strings into empty
 * ones, so writeUtf never gets a null string. Shared static helpers encode the bounded style-trait
 * list and the legacy import state, and fromSnapshot flattens a snapshot and its profile into a
 * sync payload.
 */
package com.sx.sporeaimod;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MindPersonalityPayloads {
    /**
     * Length caps passed to readUtf and writeUtf, with each field using the same constant on both
     * sides, so a value that fits when written also fits when read. MAX_STAGE also bounds the
     * legacy import state name, and MAX_STYLE_TRAITS bounds the trait count in both directions.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_SHORT_ID = 16;
    private static final int MAX_STAGE = 32;
    private static final int MAX_REASON = 32;
    private static final int MAX_STYLE_TRAITS = 6;
    private static final int MAX_STYLE_NAME = 32;
    private static final int MAX_ADVANCED_SCRIPT = 512;

    /**
     * Holds only nested records and static helpers, so it is never instantiated.
     */
    private MindPersonalityPayloads() {
    }

    /**
     * Carries only the mind UUID string; the 36 limit matches the length of a UUID in its
     * canonical hyphenated text form.
     */
    public record RequestMindPersonalityPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindPersonalityPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "request_mind_personality"));
        /**
         * codec pairs the instance write method as encoder with the buffer constructor as decoder,
         * so those two must read and write the same fields in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestMindPersonalityPayload> STREAM_CODEC = CustomPacketPayload
                .codec(RequestMindPersonalityPayload::write, RequestMindPersonalityPayload::new);

        /**
         * A null becomes an empty string, which still encodes within the 36 limit.
         */
        public RequestMindPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Full personality state for one mind. The buffer constructor reads fields in exactly the
     * order that write emits them; adding, removing or reordering a component means changing both,
     * or every later field will be misread.
     */
    public record SyncMindPersonalityPayload(
            String mindUuid,
            String mindName,
            String shortId,
            boolean archived,
            boolean active,
            boolean editable,
            String bodyStage,
            boolean humanForm,
            double affection,
            String affectionStage,
            int yandere,
            int tsundere,
            int aloof,
            int gentle,
            int sharpTongue,
            int dominant,
            int fungalTone,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            LegacyPersonalityImportState legacyImportState,
            boolean legacyImportAvailable,
            long revision) implements CustomPacketPayload {
        public static final Type<SyncMindPersonalityPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "sync_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindPersonalityPayload> STREAM_CODEC = CustomPacketPayload
                .codec(SyncMindPersonalityPayload::write, SyncMindPersonalityPayload::new);

        /**
         * Normalises nulls so write can encode every field. styleTraits is copied into an
         * immutable list, and List.copyOf throws NullPointerException if any element is null. A
         * negative revision is clamped, so -5 becomes 0 while 7 stays 7.
         */
        public SyncMindPersonalityPayload {
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            shortId = safe(shortId);
            bodyStage = safe(bodyStage);
            affectionStage = safe(affectionStage);
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = safe(advancedScript);
            legacyImportState = legacyImportState == null ? LegacyPersonalityImportState.NOT_DECIDED : legacyImportState;
            revision = Math.max(0L, revision);
        }

        /**
         * The seven var ints after affectionStage arrive in the same order as the seven
         * writeVarInt calls in write and the seven profile accessors passed by fromSnapshot.
         */
        public SyncMindPersonalityPayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readUtf(MAX_NAME),
                    buf.readUtf(MAX_SHORT_ID),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readUtf(MAX_STAGE),
                    buf.readBoolean(),
                    buf.readDouble(),
                    buf.readUtf(MAX_STAGE),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    readStyleTraits(buf),
                    buf.readUtf(MAX_ADVANCED_SCRIPT),
                    readLegacyImportState(buf),
                    buf.readBoolean(),
                    buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeUtf(mindName, MAX_NAME);
            buf.writeUtf(shortId, MAX_SHORT_ID);
            buf.writeBoolean(archived);
            buf.writeBoolean(active);
            buf.writeBoolean(editable);
            buf.writeUtf(bodyStage, MAX_STAGE);
            buf.writeBoolean(humanForm);
            // Written as eight raw bytes; unlike revision, affection and the seven int values are
            // not range-checked by this record.
            buf.writeDouble(affection);
            buf.writeUtf(affectionStage, MAX_STAGE);
            buf.writeVarInt(yandere);
            buf.writeVarInt(tsundere);
            buf.writeVarInt(aloof);
            buf.writeVarInt(gentle);
            buf.writeVarInt(sharpTongue);
            buf.writeVarInt(dominant);
            buf.writeVarInt(fungalTone);
            writeStyleTraits(buf, styleTraits);
            buf.writeUtf(advancedScript, MAX_ADVANCED_SCRIPT);
            writeLegacyImportState(buf, legacyImportState);
            buf.writeBoolean(legacyImportAvailable);
            // Written last, after the import state name and its availability flag, matching the
            // final readVarLong in the buffer constructor.
            buf.writeVarLong(revision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries the edited values plus expectedRevision; unlike the sync payload's revision,
     * expectedRevision is not clamped, and the seven int values pass through unchanged.
     */
    public record SetMindPersonalityPayload(
            String mindUuid,
            int yandere,
            int tsundere,
            int aloof,
            int gentle,
            int sharpTongue,
            int dominant,
            int fungalTone,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            long expectedRevision) implements CustomPacketPayload {
        public static final Type<SetMindPersonalityPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "set_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SetMindPersonalityPayload> STREAM_CODEC = CustomPacketPayload
                .codec(SetMindPersonalityPayload::write, SetMindPersonalityPayload::new);

        public SetMindPersonalityPayload {
            mindUuid = safe(mindUuid);
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = safe(advancedScript);
        }

        /**
         * Convenience form for callers that only change the seven int values: it sends an empty
         * trait list and an empty advanced script through the canonical constructor.
         */
        public SetMindPersonalityPayload(
                String mindUuid,
                int yandere,
                int tsundere,
                int aloof,
                int gentle,
                int sharpTongue,
                int dominant,
                int fungalTone,
                long expectedRevision) {
            this(
                    mindUuid,
                    yandere,
                    tsundere,
                    aloof,
                    gentle,
                    sharpTongue,
                    dominant,
                    fungalTone,
                    List.of(),
                    "",
                    expectedRevision);
        }

        public SetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(
                    buf.readUtf(36),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    readStyleTraits(buf),
                    buf.readUtf(MAX_ADVANCED_SCRIPT),
                    buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarInt(yandere);
            buf.writeVarInt(tsundere);
            buf.writeVarInt(aloof);
            buf.writeVarInt(gentle);
            buf.writeVarInt(sharpTongue);
            buf.writeVarInt(dominant);
            buf.writeVarInt(fungalTone);
            writeStyleTraits(buf, styleTraits);
            buf.writeUtf(advancedScript, MAX_ADVANCED_SCRIPT);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reset, import and dismiss share one wire shape, UUID text followed by a var long expected
     * revision, and differ only in their TYPE id, which decides which record a packet decodes to.
     */
    public record ResetMindPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ResetMindPersonalityPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "reset_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, ResetMindPersonalityPayload> STREAM_CODEC = CustomPacketPayload
                .codec(ResetMindPersonalityPayload::write, ResetMindPersonalityPayload::new);

        public ResetMindPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public ResetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ImportLegacyPersonalityPayload(String mindUuid, long expectedRevision)
            implements CustomPacketPayload {
        public static final Type<ImportLegacyPersonalityPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "import_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, ImportLegacyPersonalityPayload> STREAM_CODEC = CustomPacketPayload
                .codec(ImportLegacyPersonalityPayload::write, ImportLegacyPersonalityPayload::new);

        public ImportLegacyPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public ImportLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record DismissLegacyPersonalityPayload(String mindUuid, long expectedRevision)
            implements CustomPacketPayload {
        public static final Type<DismissLegacyPersonalityPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "dismiss_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, DismissLegacyPersonalityPayload> STREAM_CODEC = CustomPacketPayload
                .codec(DismissLegacyPersonalityPayload::write, DismissLegacyPersonalityPayload::new);

        public DismissLegacyPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public DismissLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readVarLong());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeVarLong(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reply carrying a success flag and a reason code; the reason is capped at MAX_REASON, 32
     * characters, on both write and read.
     */
    public record MindPersonalityResultPayload(String mindUuid, boolean success, String reasonCode)
            implements CustomPacketPayload {
        public static final Type<MindPersonalityResultPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_personality_result"));
        public static final StreamCodec<FriendlyByteBuf, MindPersonalityResultPayload> STREAM_CODEC = CustomPacketPayload
                .codec(MindPersonalityResultPayload::write, MindPersonalityResultPayload::new);

        public MindPersonalityResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindPersonalityResultPayload(FriendlyByteBuf buf) {
            this(buf.readUtf(36), buf.readBoolean(), buf.readUtf(MAX_REASON));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(mindUuid, 36);
            buf.writeBoolean(success);
            buf.writeUtf(reasonCode, MAX_REASON);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Returns null for a null snapshot rather than an empty payload. A null mindId becomes an
     * empty string; otherwise its toString text is used and must fit the 36-character limit when
     * written. The compact constructor normalises the remaining null strings, trait list and
     * import state.
     */
    public static SyncMindPersonalityPayload fromSnapshot(MindPersonalitySnapshot snapshot) {
        if (snapshot == null) return null;
        MindPersonalityProfile profile = snapshot.profile();
        return new SyncMindPersonalityPayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.shortId(),
                snapshot.archived(),
                snapshot.active(),
                snapshot.editable(),
                snapshot.bodyStage(),
                snapshot.humanForm(),
                snapshot.affection(),
                snapshot.affectionStage(),
                profile.yandere(),
                profile.tsundere(),
                profile.aloof(),
                profile.gentle(),
                profile.sharpTongue(),
                profile.dominant(),
                profile.fungalTone(),
                snapshot.styleTraits(),
                snapshot.advancedScript(),
                snapshot.legacyImportState(),
                snapshot.legacyImportAvailable(),
                snapshot.revision());
    }

    /**
     * The count is validated before allocating, so a corrupt count such as 1000000 fails with
     * DecoderException instead of sizing the list; 0 to 6 is accepted, while 7 or a negative value
     * is rejected. Each trait is a name of at most 32 characters then a var int strength, and the
     * result is an immutable copy.
     */
    private static List<MindPersonalityStyleTrait> readStyleTraits(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_STYLE_TRAITS) {
            throw new DecoderException("Invalid personality style trait count: " + count);
        }
        List<MindPersonalityStyleTrait> traits = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            traits.add(new MindPersonalityStyleTrait(buf.readUtf(MAX_STYLE_NAME), buf.readVarInt()));
        }
        return List.copyOf(traits);
    }

    /**
     * Mirrors readStyleTraits: the size is checked before anything is written, so a 7-element list
     * throws before the count reaches the buffer. A null trait or null name throws
     * IllegalArgumentException, because writeUtf needs a real string.
     */
    private static void writeStyleTraits(FriendlyByteBuf buf, List<MindPersonalityStyleTrait> styleTraits) {
        List<MindPersonalityStyleTrait> traits = styleTraits == null ? List.of() : styleTraits;
        if (traits.size() > MAX_STYLE_TRAITS) {
            throw new IllegalArgumentException("Too many personality style traits: " + traits.size());
        }
        buf.writeVarInt(traits.size());
        for (MindPersonalityStyleTrait trait : traits) {
            if (trait == null || trait.name() == null) {
                throw new IllegalArgumentException("Personality style trait and name must be non-null");
            }
            buf.writeUtf(trait.name(), MAX_STYLE_NAME);
            buf.writeVarInt(trait.strength());
        }
    }

    /**
     * Decodes the enum by its constant name. valueOf is case-sensitive, so a name that matches no
     * constant, including a different-case spelling, falls back to NOT_DECIDED instead of failing
     * the whole packet.
     */
    private static LegacyPersonalityImportState readLegacyImportState(FriendlyByteBuf buf) {
        String raw = buf.readUtf(MAX_STAGE);
        try {
            return LegacyPersonalityImportState.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
    }

    /**
     * Sends name() rather than the ordinal, so reordering the constants does not change the
     * encoding; a constant name longer than 32 characters would fail to write.
     */
    private static void writeLegacyImportState(FriendlyByteBuf buf, LegacyPersonalityImportState state) {
        LegacyPersonalityImportState safeState = state == null ? LegacyPersonalityImportState.NOT_DECIDED : state;
        buf.writeUtf(safeState.name(), MAX_STAGE);
    }

    /**
     * Shared null guard used by the compact constructors, so each string field holds a non-null
     * value for writeUtf.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
