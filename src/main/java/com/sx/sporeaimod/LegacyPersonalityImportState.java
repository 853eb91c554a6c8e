package com.sx.sporeaimod;

/** Whether a mind has taken over the old global Personality config, or the player declined it. */
public enum LegacyPersonalityImportState {
    NOT_DECIDED,
    IMPORTED,
    DISMISSED
}
