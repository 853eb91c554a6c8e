package com.sx.sporeaimod;

public enum WarMilitaryTier {
    NONE, TIER_1, TIER_2, TIER_3, TIER_4, TIER_5;

    public int level() {
        return ordinal();
    }
}
