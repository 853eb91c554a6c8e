package com.sx.sporeaimod;

/** NONE marks a unit that is not assigned to war. */
public enum WarMilitaryTier {
    NONE,
    TIER_1,
    TIER_2,
    TIER_3,
    TIER_4,
    TIER_5;

    public int level() {
        return ordinal();
    }
}
