package com.sx.sporeaimod;

/**
 * Military tiers of war units. NONE marks a unit that is not assigned to war.
 */
public enum WarMilitaryTier {
    NONE(0),
    TIER_1(1),
    TIER_2(2),
    TIER_3(3),
    TIER_4(4),
    TIER_5(5);

    private final int level;

    WarMilitaryTier(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }
}
