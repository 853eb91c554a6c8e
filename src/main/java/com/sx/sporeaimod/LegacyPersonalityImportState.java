/*
 * Saved by ordinal in world data, so the constant order must stay fixed.
 */
package com.sx.sporeaimod;

public enum LegacyPersonalityImportState { NOT_DECIDED, IMPORTED, DISMISSED }
